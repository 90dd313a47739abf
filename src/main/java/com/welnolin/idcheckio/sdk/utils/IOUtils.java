/*
 * Static helpers that drain an InputStream into an OutputStream or into a byte array. toByteArray
 * copies into an in-memory buffer through copy(input, output), which goes through copyLarge and
 * copy(input, output, bufferSize) with a 4096-byte buffer down to the read/write loop. Neither
 * stream is closed here, so the caller still owns both.
 */
package com.welnolin.idcheckio.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
    public static final int EOF = -1;

    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    public static byte[] toByteArray(InputStream input) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }

    public static int copy(InputStream input, OutputStream output) throws IOException
    {
        long count = copyLarge(input, output);
        if (count > Integer.MAX_VALUE)
        {
            // A total above Integer.MAX_VALUE cannot fit in an int, so -1 reports the overflow
            // even though every byte has already been written.
            return -1;
        }
        return (int) count;
    }

    public static long copyLarge(InputStream input, OutputStream output)
            throws IOException
    {
        return copy(input, output, DEFAULT_BUFFER_SIZE);
    }

    public static long copy(InputStream input, OutputStream output, int bufferSize)
            throws IOException
    {
        return copyLarge(input, output, new byte[bufferSize]);
    }

    public static long copyLarge(InputStream input, OutputStream output, byte[] buffer)
            throws IOException
    {
        long count = 0;
        int n;
        // read returns -1 only at end of stream; each chunk of n bytes is written before the next
        // read, so the buffer can be reused.
        while (EOF != (n = input.read(buffer)))
        {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
}
