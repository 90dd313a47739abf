/*
 * Decodes a status frame. After the Event superclass takes the reader, it reads a one-byte status,
 * an int error reason and a short count of following frames, in that order, and exposes them
 * through plain getters.
 */
package fr.raldario.labpad.v2.event;

import fr.raldario.labpad.Event;
import fr.raldario.labpad.utils.ByteReader;

public class StatusEvent extends Event {

    private final byte status;
    private final int errorReason;
    private final short followingFrames;

    public StatusEvent(byte pSeparator, ByteReader pData) {
        // The read order status, errorReason, followingFrames must match the frame, or every later
        // value is misread.
        super(pSeparator, pData);
        this.status = pData.get();
        this.errorReason = pData.getInt();
        this.followingFrames = pData.getShort();
    }

    @Override
    protected int eventId() {
        return 0x1001;
    }

    public byte getStatus() {
        return this.status;
    }

    public int getErrorReason() {
        return this.errorReason;
    }

    public short getFollowingFrames() {
        return this.followingFrames;
    }

    @Override
    public String toString() {
        return "StatusResult{" +
                "status=" + status +
                ", errorReason=" + errorReason +
                ", followingFrames=" + followingFrames +
                '}';
    }
}
