package fr.raldario.labpad.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * Growable little-endian encoder that mirrors ByteReader's layout. Each put first calls
 * increaseCapacity with the value, which uses sizeof to find how many bytes it needs and, when too
 * little space remains, copies the bytes written so far into a larger buffer. get returns a copy
 * of exactly the bytes written.
 */
public class ByteWriter {
    private ByteBuffer mBuffer;

    public ByteWriter() {
        this(10);
    }

    public ByteWriter(int pInitialCapacity) {
        mBuffer = ByteBuffer.allocate(pInitialCapacity);
        mBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Writes the string in a field as wide as its char count, so "abc" takes 3 bytes; if the
     * encoding yields more bytes than chars, only the first length() bytes are kept.
     */
    public void putString(String pString) {
        increaseCapacity(pString);
        putString(pString, pString.length());
    }

    /**
     * Fixed-width field: copies up to pLength bytes of the default-charset encoding and leaves the
     * rest zero. For example, "AB" with 4 gives 41 42 00 00, which ByteReader.getString reads back
     * as "AB".
     */
    public void putString(String pString, int pLength) {
        byte[] string = new byte[pLength];
        int copyByte = Math.min(pString.getBytes().length, pLength);
        System.arraycopy(pString.getBytes(), 0, string, 0, copyByte);
        for (int i = copyByte; i < pLength; i++) {
            string[i] = 0;
        }
        increaseCapacity(pLength);
        put(string);
    }

    public void putLong(long pData) {
        // The argument is autoboxed to Long, so sizeof reserves 8 bytes; the other typed puts work
        // the same way.
        increaseCapacity(pData);
        mBuffer.putLong(pData);
    }

    public void putDouble(double pData) {
        increaseCapacity(pData);
        mBuffer.putDouble(pData);
    }

    public void putInt(int pData) {
        increaseCapacity(pData);
        mBuffer.putInt(pData);
    }

    public void putFloat(float pData) {
        increaseCapacity(pData);
        mBuffer.putFloat(pData);
    }

    public void putShort(short pData) {
        increaseCapacity(pData);
        mBuffer.putShort(pData);
    }

    public void put(byte pData) {
        increaseCapacity(pData);
        mBuffer.put(pData);
    }

    public void put(byte[] pData) {
        increaseCapacity(pData);
        mBuffer.put(pData);
    }

    public void putBoolean(boolean pData) {
        increaseCapacity(pData);
        // True becomes 1 and false becomes 0; ByteReader.getBoolean treats any non-zero byte as
        // true.
        mBuffer.put(pData ? (byte) 0x1 : 0x0);
    }

    public void putDate(Date pData) {
        if(pData == null) {
            // A null date is written as the all-zero marker: year 0, month 0, day 0.
            putShort((short) 0);
            put((byte) 0);
            put((byte) 0);
            return;
        }
        // sizeof(Date) reserves 4 bytes, matching the 2 + 1 + 1 bytes written below; the nested
        // puts check capacity again as well.
        increaseCapacity(pData);

        // Fields are taken in the device's default time zone, while ByteReader.getDate rebuilds
        // the date in Europe/Paris.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(pData);

        int year = calendar.get(Calendar.YEAR);
        // Calendar months count from 0, so 1 is added here and ByteReader subtracts it back; the
        // year is cast to short when written.
        int month = calendar.get(Calendar.MONTH) + 1;
        int date = calendar.get(Calendar.DAY_OF_MONTH);

        putShort((short) year);
        put((byte) month);
        put((byte) date);
    }

    private boolean checkCapacity(Object pObject) {
        return mBuffer.remaining() >= sizeof(pObject);
    }

    private void increaseCapacity(Object pObject) {
        if(!checkCapacity(pObject)) {
            // New capacity is the old capacity plus the bytes needed plus 10 spare. For example, a
            // 10-byte buffer with 8 used has 2 remaining, so writing a long grows it to 28, and
            // the 8 used bytes are copied so writing continues after them.
            ByteBuffer increasedByteBuffer = ByteBuffer.allocate(mBuffer.capacity() + sizeof(pObject) + 10);
            increasedByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            increasedByteBuffer.put(mBuffer.array(), 0, mBuffer.capacity() - mBuffer.remaining());
            mBuffer = increasedByteBuffer;
        }

    }

    /**
     * Returns the byte count for the boxed value passed in: 1 for Boolean and Byte, 2 for Short
     * and Character, 4 for Integer, Float and Date, 8 for Long and Double, the array length for
     * byte[] and the char count for String. Null throws NullPointerException and any other type
     * throws IllegalArgumentException.
     */
    private static int sizeof(Object pObject) {
        Objects.requireNonNull(pObject);
        Class objectClass = pObject.getClass();
        if(objectClass == boolean.class || objectClass == Boolean.class) {
            return 1;
        }
        if(objectClass == int.class || objectClass == Integer.class) {
            return 4;
        }
        if(objectClass == short.class || objectClass == Short.class) {
            return 2;
        }
        if(objectClass == byte.class || objectClass == Byte.class) {
            return 1;
        }
        if(objectClass == byte[].class || objectClass == Byte[].class) {
            return ((byte[]) pObject).length;
        }
        if(objectClass == char.class || objectClass == Character.class) {
            return 2;
        }
        if(objectClass == long.class || objectClass == Long.class) {
            return 8;
        }
        if(objectClass == float.class || objectClass == Float.class) {
            return 4;
        }
        if(objectClass == double.class || objectClass == Double.class) {
            return 8;
        }
        if(objectClass == String.class) {
            return ((String) pObject).length();
        }
        if(objectClass == Date.class) {
            return 4;
        }

        throw new IllegalArgumentException();
    }

    /**
     * The bytes written so far equal capacity minus remaining, and they are copied into a fresh
     * array, so later writes do not change the result.
     */
    public byte[] get() {
        ByteBuffer copy = ByteBuffer.allocate(mBuffer.capacity() - mBuffer.remaining());
        copy.put(mBuffer.array(), 0, copy.capacity());
        return copy.array();
    }
}
