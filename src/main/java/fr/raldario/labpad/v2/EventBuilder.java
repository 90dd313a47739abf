/*
 * Reassembles an event sent in fragments and decodes it once complete. Each fragment begins with a
 * marker byte: 0 opens a new event and discards buffered bytes and any previous result, and the
 * remaining bytes are appended. The event is complete when the first four buffered bytes, read
 * little-endian, equal the buffered length. The last four bytes are then checked as a CRC, and
 * build picks the event class by its id.
 */
package fr.raldario.labpad.v2;

import fr.raldario.labpad.Event;
import fr.raldario.labpad.exception.LabPadErrorCode;
import fr.raldario.labpad.exception.LabPadException;
import fr.raldario.labpad.utils.ByteReader;
import fr.raldario.labpad.utils.Crc32STM;
import fr.raldario.labpad.v2.event.DeviceFunctioningStatusEvent;
import fr.raldario.labpad.v2.event.IntegrationProfilEvent;
import fr.raldario.labpad.v2.event.MeasureCycleCompleted;
import fr.raldario.labpad.v2.event.MeasureStatusEvent;
import fr.raldario.labpad.v2.event.ObservationEvent;
import fr.raldario.labpad.v2.event.StatusEvent;
import fr.raldario.labpad.v2.event.VersionEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

class EventBuilder {

	private ByteArrayOutputStream baos;
	private Event result;

	void appendOrNew(byte[] eventFragment, byte separator) throws LabPadException {
		if (eventFragment == null || eventFragment.length == 0)
			throw new NullPointerException();
		if (eventFragment[0] == 0) {
			baos = new ByteArrayOutputStream();
			result = null;
		}
		// A continuing fragment with no open buffer throws, whether it comes before any start or
		// after an event has finished.
		if (baos == null)
			throw new IllegalStateException();
		try {
			baos.write(Arrays.copyOfRange(eventFragment, 1, eventFragment.length));
		} catch (IOException e) {
			// impossible
		}
		byte[] eventBytes = baos.toByteArray();
		// The first fragment must carry at least four bytes after its marker, or wrap throws
		// IndexOutOfBoundsException. A length value of 20 completes after 20 buffered bytes: four
		// for the length, twelve for the body and four for the CRC.
		ByteBuffer crcbuffer = ByteBuffer.wrap(eventBytes, 0, 4);
		crcbuffer.order(ByteOrder.LITTLE_ENDIAN);
		if (crcbuffer.getInt() == eventBytes.length) {
			byte[] eventWithoutCheckSum = Arrays.copyOf(eventBytes, eventBytes.length - 4);
			byte[] checksum = Arrays.copyOfRange(eventBytes, eventBytes.length - 4, eventBytes.length);
			if (Crc32STM.generateCrc(eventWithoutCheckSum) != new ByteReader(checksum).getInt()) {
				throw new LabPadException(LabPadErrorCode.BAD_CHECKSUM);
			}
			result = build(eventWithoutCheckSum, separator);
			// Clearing the buffer forces the next event to begin with a 0 marker, and result stays
			// readable until then.
			baos = null;
		}
	}

	private Event build(byte[] eventBytes, byte separator) {
		byte[] eventBytesWithoutLength = Arrays.copyOfRange(eventBytes, 4, eventBytes.length);
		ByteReader protocolE = new ByteReader(eventBytesWithoutLength);
		int eventId = protocolE.getInt();
		// The id is only peeked; after reset, the chosen constructor gets the reader at the id
		// rather than past it.
		protocolE.reset();
		if (eventId == 0x1001) {
			return new StatusEvent(separator, protocolE);
		} else if (eventId == 0x100d) {
			return new VersionEvent(separator, protocolE);
		} else if (eventId == 0x1003) {
			return new IntegrationProfilEvent(separator, protocolE);
		} else if (eventId == 0x1004) {
			return new ObservationEvent(separator, protocolE);
		} else if (eventId == 0x100a) {
			return new MeasureStatusEvent(separator, protocolE);
		} else if (eventId == 0x100b) {
			return new DeviceFunctioningStatusEvent(separator, protocolE);
		} else if (eventId == 0x100c) {
			return new MeasureCycleCompleted(separator, protocolE);
		} else {
			throw new IllegalArgumentException("eventId inconnu " + eventId);
		}
	}

	boolean hasResult() {
		return result != null;
	}

	Event getResult() {
		return result;
	}
}
