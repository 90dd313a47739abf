package fr.raldario.labpad.utils;

/**
 * CRC-32 as computed by the STM32 hardware CRC unit: polynomial 0x04C11DB7, initial value
 * 0xFFFFFFFF, no reflection, no final xor, fed with 32-bit words. The bytes are taken four at a
 * time as little-endian words (as the device reads them from memory); a last incomplete word is
 * padded with zero bytes.
 */
public class Crc32STM {
    private static final int POLYNOMIAL = 0x04C11DB7;

    private Crc32STM() {
    }

    public static int generateCrc(byte[] pData) {
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < pData.length; i += 4) {
            int word = 0;
            for (int j = 0; j < 4 && i + j < pData.length; j++) {
                word |= (pData[i + j] & 0xFF) << (8 * j);
            }
            crc ^= word;
            for (int bit = 0; bit < 32; bit++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ POLYNOMIAL : crc << 1;
            }
        }
        return crc;
    }
}
