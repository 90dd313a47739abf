/*
 * Decodes a status frame: after handing the reader to Event, it reads a status byte, a four-byte
 * error reason and a two-byte following-frame count, in that order.
 */
package fr.raldario.labpad.v1.event;

import fr.raldario.labpad.Event;
import fr.raldario.labpad.utils.ByteReader;

public class StatusEvent extends Event {

	private final byte status;
	private final int errorReason;
	private final short followingFrames;

	public StatusEvent(byte separator, ByteReader result) {
		super(separator, result);
		this.status = result.get();
		this.errorReason = result.getInt();
		this.followingFrames = result.getShort();
	}

	public byte getStatus() {
		return status;
	}

	public int getErrorReason() {
		return errorReason;
	}

	public short getFollowingFrames() {
		return followingFrames;
	}

	@Override
	public String toString() {
		return "StatusResult{" +
				"status=" + status +
				", errorReason=" + errorReason +
				", followingFrames=" + followingFrames +
				'}';
	}

	@Override
	protected int eventId() {
		// 0x1001 identifies this event type.
		return 0x1001;
	}
}
