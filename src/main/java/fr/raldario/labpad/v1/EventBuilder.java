/*
 * Reassembles a device frame from chunks received in order, checks its CRC and turns it into an
 * Event. A chunk whose first byte is 0x00 starts a new frame, and that leading byte is dropped
 * from every chunk before buffering. Once the buffered length equals the little-endian size in the
 * first four bytes, the last four bytes are checked against a CRC of the rest, and build picks the
 * event type from the frame number. hasResult and getResult then expose the event until the next
 * starting chunk clears it.
 */
package fr.raldario.labpad.v1;

import fr.raldario.labpad.Event;
import fr.raldario.labpad.exception.LabPadErrorCode;
import fr.raldario.labpad.exception.LabPadException;
import fr.raldario.labpad.utils.ByteReader;
import fr.raldario.labpad.utils.Crc32STM;
import fr.raldario.labpad.v1.event.DeviceFunctioningStatusEvent;
import fr.raldario.labpad.v1.event.IntegrationProfilEvent;
import fr.raldario.labpad.v1.event.MeasureCycleCompleted;
import fr.raldario.labpad.v1.event.MeasureStatusEvent;
import fr.raldario.labpad.v1.event.ObservationEvent;
import fr.raldario.labpad.v1.event.StatusEvent;
import fr.raldario.labpad.v1.event.VersionEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

class EventBuilder {

    /**
     * Bytes of the frame being assembled; null before the first starting chunk and after a frame
     * completes, so a continuation chunk arriving then is refused with IllegalStateException.
     */
    private ByteArrayOutputStream baos;

    /**
     * Last decoded event; it stays set after completion until a new starting chunk resets it, and
     * stays null while a frame is still incomplete.
     */
    private Event result;
    
    EventBuilder() {
    }
    
    void appendOrNew(final byte[] pData, final byte pSeparator) throws LabPadException {
        if (pData == null || pData.length == 0) {
            throw new NullPointerException();
        }

        if (pData[0] == 0x00) {
            baos = new ByteArrayOutputStream();

            result = null;
        }

        if (baos == null) {
            throw new IllegalStateException();
        }

        try {
            baos.write(Arrays.copyOfRange(pData, 1, pData.length));
        } catch (final IOException e) {
            // Masquage de l'erreur
        }

        final byte[] datas = baos.toByteArray();

        // Example: a header reading 20 completes once 20 bytes are buffered, as 16 bytes of frame
        // (the size header plus 12 payload bytes) then 4 CRC bytes; until then the method returns
        // with no result.
        final ByteBuffer buffer = ByteBuffer.wrap(datas, 0, 4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        final int size = buffer.getInt();

        if (size == datas.length) {
            final byte[] frame = Arrays.copyOf(datas, datas.length - 4);
            final byte[] checksum = Arrays.copyOfRange(datas, datas.length - 4, datas.length);

            if (Crc32STM.generateCrc(frame) != new ByteReader(checksum).getInt()) {
                throw new LabPadException(LabPadErrorCode.BAD_CHECKSUM);
            }

            // The CRC covers the size header too, since the frame passed to generateCrc still
            // starts with it.
            result = build(frame, pSeparator);

            baos = null;
        }
    }
    
    private Event build(final byte[] pFrame, final byte pSeparator) {
        // Skips the size header; the reader is reset after peeking at the frame number, so each
        // event constructor reads from the frame number onwards.
        final byte[] payload = Arrays.copyOfRange(pFrame, 4, pFrame.length);
        final ByteReader reader = new ByteReader(payload);
        final int frameNumber = reader.getInt();
        reader.reset();

        if (frameNumber == 4097) {
            return new StatusEvent(pSeparator, reader);
        } else if (frameNumber == 4098) {
            return new VersionEvent(pSeparator, reader);
        } else if (frameNumber == 4099) {
            return new IntegrationProfilEvent(pSeparator, reader);
        } else if (frameNumber == 4100) {
            return new ObservationEvent(pSeparator, reader);
        } else if (frameNumber == 4106) {
            return new MeasureStatusEvent(pSeparator, reader);
        } else if (frameNumber == 4107) {
            return new DeviceFunctioningStatusEvent(pSeparator, reader);
        } else if (frameNumber == 4108) {
            return new MeasureCycleCompleted(pSeparator, reader);
        } else {
            throw new IllegalArgumentException("eventId inconnu " + frameNumber);
        }
    }

    boolean hasResult() {
        return result != null;
    }

    Event getResult() {
        return result;
    }
    
}
