/*
 * Sequential little-endian decoder over a byte array with a single cursor, position, which each
 * getter moves forward by the bytes it uses; reset moves it back to 0. Multi-byte reads copy a
 * slice through getBytes and then advance the cursor themselves, while single bytes are indexed
 * directly. A multi-byte read that starts inside the array but runs past its end gets zero padding
 * from Arrays.copyOfRange, while get() throws ArrayIndexOutOfBoundsException.
 */
package fr.raldario.labpad.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ByteReader {
    private final byte[] mBytes;
    private int position = 0;

    public ByteReader(byte[] pBytes) {
        mBytes = pBytes;
    }

    /**
     * Reads a fixed-width field of pSize bytes and drops every zero byte, not only trailing ones,
     * by compacting in place. For example, 41 00 42 00 gives "AB" with count 2, and all zeros give
     * null. A size of 0 returns null without moving the cursor, and the text is decoded with the
     * platform default charset.
     */
    public String getString(int pSize) {
        if(pSize == 0) {
            return null;
        }
        byte[] temp = getBytes(pSize);
        int count = 0;
        for (int i = 0; i < temp.length; i++) {
            if(temp[i] != 0) {
                temp[count++] = temp[i];
            }
        }
        // getBytes does not move the cursor, so every reader advances it after copying.
        position += pSize;
        return count > 0 ? new String(temp, 0, count) : null;
    }

    public int getInt() {
        ByteBuffer buffer = ByteBuffer.wrap(getBytes(4));
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        position += 4;
        return buffer.getInt();
    }

    public long getLong() {
        ByteBuffer buffer = ByteBuffer.wrap(getBytes(8));
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        position += 8;
        return buffer.getLong();
    }

    public float getFloat() {
        ByteBuffer buffer = ByteBuffer.wrap(getBytes(4));
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        position += 4;
        return buffer.getFloat();
    }

    public double getDouble() {
        ByteBuffer buffer = ByteBuffer.wrap(getBytes(8));
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        position += 8;
        return buffer.getDouble();
    }

    public short getShort() {
        ByteBuffer buffer = ByteBuffer.wrap(getBytes(2));
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        position += 2;
        return buffer.getShort();
    }

    public byte get() {
        return mBytes[position++];
    }

    public char getChar() {
        return (char) get();
    }

    public boolean getBoolean() {
        return get() != 0;
    }

    /**
     * Reads 2 bytes. The low 12 bits are the mantissa (0 to 4095), and the top 4 bits n give an
     * exponent of 16 - n, so the result is mantissa × 10^-(16-n). For example, 0xF07B has n = 15,
     * exponent 1 and mantissa 123, giving 12.3; sign extension of the short does not change the
     * masked top nibble.
     */
    public float getSFloat() {
        short sfloat = getShort();
        double mantisse = getMantisse(sfloat);
        double exponent = getExponent(sfloat);
        exponent = Math.pow(10, exponent * -1);
        return (float) (mantisse * exponent);
    }

    /**
     * Uses 4 bytes: a short year, a month byte counted from 1 and a day byte; year, month and day
     * all zero is the null marker that ByteWriter.putDate writes for a null date.
     */
    public Date getDate() {
        short year = getShort();
        byte month = get();
        byte day = get();

        if(year == 0 && month == 0 && day == 0) {
            return null;
        }

        Calendar temp = Calendar.getInstance();
        temp.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        temp.set(Calendar.YEAR, year);
        temp.set(Calendar.MONTH, month - 1);
        temp.set(Calendar.DAY_OF_MONTH, day);
        temp.set(Calendar.HOUR_OF_DAY, 0);
        temp.set(Calendar.MINUTE, 0);
        temp.set(Calendar.SECOND, 0);
        // Setting MILLISECOND to minus the raw offset relies on the lenient Calendar rolling the
        // fields back, so the instant ends up 3600000 ms before Paris midnight of that day.
        temp.set(Calendar.MILLISECOND, -temp.getTimeZone().getRawOffset());

        return temp.getTime();
    }

    /**
     * Reads a signed 4-byte seconds count; multiplying by 1000L in long keeps values such as
     * 1000000000 s from overflowing int, and the next line applies the same raw-offset shift as
     * getDate.
     */
    public Date getDateFromEpoch() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        calendar.setTimeInMillis(1000L * getInt());
        calendar.set(Calendar.MILLISECOND, calendar.get(Calendar.MILLISECOND) - calendar.getTimeZone().getRawOffset());
        return calendar.getTime();
    }

    private byte[] getBytes(int pSize) {
        return Arrays.copyOfRange(mBytes, position, position + pSize);
    }

    public void reset() {
        position = 0;
    }

    private int getExponent(short pExponent) {
        return 15 - ((pExponent & 0xf000) >> 12) + 1;
    }

    private int getMantisse(short pMantisse) {
        return pMantisse & 0x0fff;
    }
}
