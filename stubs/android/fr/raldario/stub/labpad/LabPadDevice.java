package fr.raldario.stub.labpad;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Stand-in for the LabPad test reader, the Bluetooth LE device that fr.raldario.labpad talks to
 * (it can't be had here). It plays the device side of the byte protocol (v2, or v1 when
 * {@link #v1} is set): it takes the app's writes ([frame number][up to 19 bytes]), reassembles each
 * command ([length][id][payload][crc], little-endian), checks its STM32 CRC and answers with events
 * framed the same way and sent as indications ([marker, 0 first][up to 19 bytes]), from the small
 * state below. It has no transport of its own: whoever stands in for the radio hands it the
 * writes ({@link #write}) and carries its indications ({@link Indications}).
 */
public class LabPadDevice {

    /** Status error reasons read by the app. */
    public static final int REASON_NO_OBSERVATION = 39;
    public static final int REASON_NOT_READY = 136;
    public static final int REASON_VERSION_UNSUPPORTED = 142;
    /** This stand-in's own reasons for a command it can't take. */
    public static final int REASON_BAD_CRC = 1;
    public static final int REASON_UNKNOWN_COMMAND = 2;

    private static final int CHUNK = 19;

    public interface Indications {
        void indicate(byte[] pChunk);
    }

    /** One observation held by the device; read is set once the app has fetched it. */
    public static class Record {
        public String loinc;
        public float value;
        public long date = System.currentTimeMillis();
        public String accessionNumber;
        public String operator;
        public String patientId;
        public String patientName;
        public byte[] patientBirthDate = new byte[4];
        public byte patientSex;
        public boolean read;
    }

    // State of the device, set freely by tests.
    public boolean v1;
    public String serialNumber = "0000000000001";
    public String softwareVersion = "01.02-00";
    public String[] tests = {"46418-0", "94558-4"};
    public String fleet;
    public byte[] logo;
    public byte mode = 3;
    public byte separator = '|';
    public boolean subscribed;
    public boolean measuring;
    public boolean tsmartPresent;
    /** Value of the next measure. */
    public float measureValue = 2.5f;
    /** The next measures end without a result, as with no sample on the strip. */
    public boolean noSample;
    /** A started measure runs until {@link #completeCycle} is called, rather than completing at once. */
    public boolean manualCycle;
    public final List<Record> observations = new ArrayList<>();

    private Indications mIndications;
    private Record mMeasure;
    private ByteArrayOutputStream mCommand;

    public void setIndications(Indications pIndications) {
        mIndications = pIndications;
    }

    /**
     * One write of the app on the request characteristic: a frame of a command, numbered from 0 on
     * and wrapping at 256, with 19 bytes of it (fewer in the last one) until the length it starts with.
     */
    public synchronized void write(byte[] pChunk) {
        if (mCommand == null || pChunk[0] != (byte) (mCommand.size() / CHUNK)) {
            // With no command under way or out of turn, a frame 0 starts a command; any other is dropped.
            mCommand = pChunk[0] == 0 ? new ByteArrayOutputStream() : null;
            if (mCommand == null) {
                return;
            }
        }
        mCommand.write(pChunk, 1, pChunk.length - 1);
        byte[] bytes = mCommand.toByteArray();
        ByteBuffer command = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (bytes.length < 4 || command.getInt(0) != bytes.length) {
            return;
        }
        mCommand = null;
        if (crc(bytes, bytes.length - 4) != command.getInt(bytes.length - 4)) {
            status(1, REASON_BAD_CRC);
            return;
        }
        command.position(4);
        answer(command.getInt(), command);
    }

    private void answer(int pId, ByteBuffer pPayload) {
        switch (pId) {
            case 0x20: // Version (v1)
                send(0x1002, payload().put(text(serialNumber, 13)).put(text(softwareVersion, 8)));
                break;
            case 0x2A: // Version (v2)
                if (v1) {
                    status(1, REASON_VERSION_UNSUPPORTED);
                } else {
                    ByteBuffer version = payload().put((byte) 2).put(text(serialNumber, 13)).put(text(softwareVersion, 8)).put((byte) tests.length);
                    for (String test : tests) {
                        version.put(text(test, 10));
                    }
                    send(0x100D, version);
                }
                break;
            case 0x21: // SetIntegrationProfil
                mode = pPayload.get();
                separator = pPayload.get();
                status(0, 0);
                break;
            case 0x22: // GetObservations: 4 every unread one, 5 the latest
                getObservations(pPayload.get());
                break;
            case 0x23: // GetIntegrationProfil
                byte[] fleetId = fleet == null ? new byte[0] : fleet.getBytes();
                send(0x1003, payload().put(mode).put(separator).put((byte) 0).put((byte) fleetId.length).put(fleetId)
                        .putInt(0).putInt(0).putInt(0).putInt(0));
                break;
            case 0x24: // SubscribeEvent
                subscribed = pPayload.get() != 0;
                status(0, 0);
                break;
            case 0x27: // GetDeviceFunctioningStatus
                send(0x100B, payload().put((byte) (measuring ? 1 : 0)).put((byte) (tsmartPresent ? 1 : 0)));
                break;
            case 0x28: // DeviceLock: key, fleet, logo
                byte keySize = pPayload.get();
                pPayload.position(pPayload.position() + keySize);
                fleet = string(pPayload, pPayload.get());
                logo = new byte[pPayload.getShort() & 0xFFFF];
                pPayload.get(logo);
                status(0, 0);
                break;
            case 0x29: // GetMeasureStatus
                int unread = 0;
                for (Record record : observations) {
                    unread += record.read ? 0 : 1;
                }
                send(0x100A, payload().putInt(observations.size()).putInt(unread).putInt(observations.size()).putInt(unread).putInt(0).putInt(0));
                break;
            case 0x60: // StartObservation
                startObservation(pPayload);
                break;
            default:
                status(1, REASON_UNKNOWN_COMMAND);
        }
    }

    private void getObservations(byte pType) {
        List<Record> records = new ArrayList<>();
        for (Record record : observations) {
            if (pType == 4 ? !record.read : record == observations.get(observations.size() - 1)) {
                records.add(record);
            }
        }
        if (records.isEmpty()) {
            status(1, REASON_NO_OBSERVATION);
            return;
        }
        for (Record record : records) {
            record.read = true;
            send(0x1004, observation(record));
        }
        if (pType == 4) {
            status(0, 0);
        }
    }

    /** An accepted measure's cycle completes at once unless {@link #manualCycle}: its observation is kept (if any) and announced. */
    private void startObservation(ByteBuffer pPayload) {
        Record record = new Record();
        record.loinc = string(pPayload, 10);
        record.accessionNumber = string(pPayload, pPayload.get());
        pPayload.position(pPayload.position() + 2);
        record.operator = string(pPayload, pPayload.get());
        record.patientId = string(pPayload, pPayload.get());
        record.patientName = string(pPayload, pPayload.get());
        pPayload.get(record.patientBirthDate);
        record.patientSex = pPayload.get();
        if (measuring) {
            status(1, REASON_NOT_READY);
            return;
        }
        status(0, 0);
        record.value = measureValue;
        if (manualCycle) {
            measuring = true;
            mMeasure = record;
        } else {
            complete(record);
        }
    }

    /** Ends the measure under way (with {@link #manualCycle}). */
    public synchronized void completeCycle() {
        measuring = false;
        complete(mMeasure);
    }

    private void complete(Record pRecord) {
        if (!noSample) {
            observations.add(pRecord);
        }
        if (subscribed) {
            send(0x100C, payload());
        }
    }

    private ByteBuffer observation(Record pRecord) {
        ByteBuffer observation = payload().put(text(pRecord.loinc, 10));
        if (!v1 && "94558-4".equals(pRecord.loinc)) {
            observation.put((byte) pRecord.value).put(new byte[3]);
        } else {
            observation.putFloat(pRecord.value);
        }
        // The device's clock keeps Paris standard time, which the app takes off the date it reads.
        long date = pRecord.date + TimeZone.getTimeZone("Europe/Paris").getRawOffset();
        observation.put(new byte[10]).putFloat(0).putInt((int) (date / 1000)).put(text(serialNumber, 13))
                .putLong(observations.indexOf(pRecord) + 1).putInt(1).put((byte) 0).put((byte) 0);
        for (String field : new String[]{pRecord.accessionNumber, pRecord.operator, pRecord.patientId, pRecord.patientName}) {
            byte[] bytes = field == null ? new byte[0] : field.getBytes();
            observation.put((byte) bytes.length).put(bytes);
        }
        observation.put(pRecord.patientBirthDate).put(pRecord.patientSex);
        if (!v1) {
            observation.putInt(100);
        }
        return observation;
    }

    private void status(int pStatus, int pReason) {
        send(0x1001, payload().put((byte) pStatus).putInt(pReason).putShort((short) 0));
    }

    /** Frames an event, CRC included, and indicates it in chunks. */
    private void send(int pId, ByteBuffer pPayload) {
        int length = 12 + pPayload.position();
        ByteBuffer event = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        event.putInt(length).putInt(pId).put(pPayload.array(), 0, pPayload.position());
        event.putInt(crc(event.array(), length - 4));
        for (int i = 0; i < length; i += CHUNK) {
            byte[] chunk = new byte[Math.min(CHUNK, length - i) + 1];
            chunk[0] = (byte) (i / CHUNK);
            System.arraycopy(event.array(), i, chunk, 1, chunk.length - 1);
            mIndications.indicate(chunk);
        }
    }

    private static ByteBuffer payload() {
        return ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Fixed-width, zero-padded text. */
    private static byte[] text(String pText, int pWidth) {
        byte[] bytes = new byte[pWidth];
        byte[] text = pText.getBytes();
        System.arraycopy(text, 0, bytes, 0, Math.min(text.length, pWidth));
        return bytes;
    }

    private static String string(ByteBuffer pBuffer, int pSize) {
        byte[] bytes = new byte[pSize];
        pBuffer.get(bytes);
        return new String(bytes).replace("\0", "");
    }

    /** The STM32 CRC unit's: poly 0x04C11DB7, init 0xFFFFFFFF, little-endian words, last one zero-padded. */
    private static int crc(byte[] pBytes, int pLength) {
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < pLength; i += 4) {
            for (int j = 0; j < 4 && i + j < pLength; j++) {
                crc ^= (pBytes[i + j] & 0xFF) << (8 * j);
            }
            for (int bit = 0; bit < 32; bit++) {
                crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }
}
