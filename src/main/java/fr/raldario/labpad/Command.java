/*
 * Serialises a command into a framed byte stream for the device: the subclass supplies an event id
 * and a payload, and build() wraps them with a length header and a CRC-32, then cuts the result
 * into numbered packets. Subclasses only implement eventId() and data(), and build() is the single
 * entry point.
 */
package fr.raldario.labpad;

import fr.raldario.labpad.utils.Crc32STM;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/*
 * @brief Classe responsable de l'abstraction des commandes
 */
public abstract class Command {

    private static final int ID_SIZE = 4;
    private static final int CAPACITY_SIZE = 4;
    private static final int CRC32_SIZE = 4;
    private static final int FRAME_SIZE = 19;

    /**
     * Pads the payload with zero bytes up to a multiple of four, so 10 bytes become 12. The whole
     * message is then 4+4+12+4 = 24 bytes, little-endian, laid out as total length, id, payload,
     * CRC.
     */
    public Iterator<byte[]>build(byte pSeparator){
        byte[] data = data(pSeparator);
        int placeholder = data.length % ID_SIZE;
        if(placeholder != 0){
            placeholder = ID_SIZE - placeholder;
        }
        if(placeholder != 0){
            byte[] t = new byte[data.length + placeholder];
            System.arraycopy(data, 0, t, 0, data.length);
            data = t;
        }

        int id = eventId();
        ByteBuffer byteBuffer = ByteBuffer.allocate(ID_SIZE + CAPACITY_SIZE + data.length + CRC32_SIZE);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.putInt(byteBuffer.capacity());
        byteBuffer.putInt(id);
        byteBuffer.put(data);
        byteBuffer.putInt(generateCrc32(byteBuffer));

        Collection<byte[]> packets = new LinkedList<>();
        byte[] buffer = byteBuffer.array();
        byte packetId = 0x00;

        // Each full 19-byte slice becomes a 20-byte packet prefixed by its index. For 24 bytes the
        // loop runs once (i < 6), and the 5 leftover bytes go out below as a 6-byte packet with
        // index 1.
        for(int i = 0; i < (buffer.length - FRAME_SIZE + 1); i += FRAME_SIZE){
            byte[] frame = new byte[FRAME_SIZE + 1];
            frame[0] = packetId;
            System.arraycopy(buffer, i, frame, 1, FRAME_SIZE);
            packetId++;
            packets.add(frame);
        }

        placeholder = buffer.length % FRAME_SIZE;
        if(placeholder != 0){
            byte[] frame = new byte[placeholder + 1];
            frame[0] = packetId;
            int extractOffset = buffer.length - (buffer.length % FRAME_SIZE);
            System.arraycopy(buffer, extractOffset, frame, 1, placeholder);
            packets.add(frame);
        }

        return packets.iterator();
    }

    /**
     * Called while the buffer's position sits just past the payload. Rewinding to 0 and reading
     * capacity minus four bytes leaves the position exactly on the CRC slot that putInt then
     * fills.
     */
    private int generateCrc32(ByteBuffer pBuffer){
        int length = pBuffer.capacity() - CRC32_SIZE;
        byte[] buffer = new byte[length];
        ((Buffer) pBuffer).position(0);
        pBuffer.get(buffer, 0, length);
        return Crc32STM.generateCrc(buffer);
    }

    protected abstract int eventId();

    protected abstract byte[] data(byte pSeparator);
}
