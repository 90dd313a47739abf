/*
 * Checks the LabPad v2 framing with hand-built bytes. The CRC matches the STM32 unit, and a
 * command goes out as numbered chunks. LabPadProtocol.handleResponse reassembles incoming chunks
 * and checks their CRC before an event or error reaches the callback. That callback is a proxy
 * that keeps each method's second argument under the method's name.
 */
package fr.raldario.labpad;

import fr.raldario.labpad.event.IntegrationProfil;
import fr.raldario.labpad.exception.LabPadErrorCode;
import fr.raldario.labpad.exception.LabPadException;
import fr.raldario.labpad.utils.Crc32STM;
import fr.raldario.labpad.v2.command.GetObservationsCommand;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.HashMap;
import java.util.Map;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class LabPadProtocolTest {

    @Test
    public void crcIsTheStm32HardwareCrcOverLittleEndianWords() {
        // The STM32 CRC unit gives 0xDF8A8A2B for the word 0x12345678.
        assertEquals(0xDF8A8A2B, Crc32STM.generateCrc(new byte[]{0x78, 0x56, 0x34, 0x12}));
    }

    @Test
    public void commandIsFramedInSequencedChunksOfTwentyBytes() {
        Iterator<byte[]> frames = new GetObservationsCommand((byte) 4).build((byte) '|');
        // [length 20][id 0x22][type 4, padding, signature length 0][crc], split 19 + 1.
        byte[] first = frames.next();
        // Each chunk is a sequence byte followed by up to 19 command bytes: 0, then length 20, id
        // 0x22, type 4 with three zero bytes, signature length 0 and three CRC bytes; chunk 1
        // carries the last CRC byte, 0xBC.
        assertArrayEquals(new byte[]{0, 20, 0, 0, 0, 0x22, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0x1D, 0x61, (byte) 0x8A}, first);
        assertArrayEquals(new byte[]{1, (byte) 0xBC}, frames.next());
        assertFalse(frames.hasNext());
    }

    @Test
    public void integrationProfilEventSentInTwoFragmentsReachesTheCallback() {
        // 37 bytes in all: length 4, id 4, four single bytes, LABO1 5, four ints 16 and the CRC 4.
        ByteBuffer event = ByteBuffer.allocate(37).order(ByteOrder.LITTLE_ENDIAN);
        event.putInt(37).putInt(0x1003).put((byte) 2).put((byte) '#').put((byte) 0).put((byte) 5).put("LABO1".getBytes())
                .putInt(1).putInt(2).putInt(3).putInt(4);
        // The CRC covers the first 33 bytes, everything before it, and is appended little-endian.
        event.putInt(Crc32STM.generateCrc(Arrays.copyOf(event.array(), 33)));
        Map<String, Object> received = new HashMap<>();
        fr.raldario.labpad.v2.LabPadProtocol protocol = new fr.raldario.labpad.v2.LabPadProtocol(null);
        protocol.setCallback(recorder(received));

        // Sequence 0 carries bytes 0 to 18, and sequence 1 carries the remaining 18.
        protocol.handleResponse(chunk(0, event.array(), 0, 19));
        protocol.handleResponse(chunk(1, event.array(), 19, 37));

        IntegrationProfil profil = (IntegrationProfil) received.get("didReceiveIntegrationProfil");
        assertEquals("LABO1", profil.getFleetId());
        assertEquals('#', profil.getSeparator());
        assertEquals(4, profil.getNbComments());
    }

    @Test
    public void eventWithABadCrcIsReportedAsABadChecksum() {
        // Status [length 19][id 0x1001][0][0][0] with a CRC of 0.
        byte[] status = {0, 19, 0, 0, 0, 1, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        Map<String, Object> received = new HashMap<>();
        fr.raldario.labpad.v2.LabPadProtocol protocol = new fr.raldario.labpad.v2.LabPadProtocol(null);
        protocol.setCallback(recorder(received));

        // One chunk holds the whole event, so the CRC check alone decides the outcome.
        protocol.handleResponse(status);

        assertEquals(LabPadErrorCode.BAD_CHECKSUM, ((LabPadException) received.get("didReceiveError")).getLabPadErrorCode());
    }

    /**
     * A later call to the same method replaces the argument stored earlier.
     */
    private LabPadProtocol.Callback recorder(Map<String, Object> pReceived) {
        return (LabPadProtocol.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LabPadProtocol.Callback.class}, (proxy, method, args) -> pReceived.put(method.getName(), args[1]));
    }

    private static byte[] chunk(int pMarker, byte[] pBytes, int pFrom, int pTo) {
        // One byte more than the slice [pFrom, pTo), for the sequence marker; chunk(1, e, 19, 37)
        // is 19 bytes: marker 1, then 18 payload bytes.
        byte[] chunk = new byte[pTo - pFrom + 1];
        chunk[0] = (byte) pMarker;
        System.arraycopy(pBytes, pFrom, chunk, 1, pTo - pFrom);
        return chunk;
    }
}
