package com.dortaria.diffusion.utils.io;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream and channel helpers.
 */
public final class IOUtils {

    private IOUtils() {
        // Prevent instantiation
    }

    /**
     * Closes a resource, ignoring any {@link IOException} from closing it.
     *
     * @param closeable the resource to close
     */
    public static void closeQuietly(Closeable closeable) {
        // closeable must be non-null. Only IOException is swallowed, so runtime exceptions from
        // close still propagate.
        try {
            closeable.close();
        }
        catch (IOException ex) {
            // Ignored: the caller is already giving up on the resource.
        }
    }

    /**
     * Reads exactly {@code count} bytes from a stream.
     *
     * @param in the stream to read from
     * @param count the number of bytes to read
     * @return a new array holding the bytes read
     * @throws EOFException if the stream ends before {@code count} bytes are read
     * @throws IOException if the stream cannot be read
     */
    public static byte[] readByteArray(InputStream in, int count) throws IOException {
        final byte[] result = new byte[count];
        int offset = 0;
        // read may return fewer bytes than asked for, so the loop runs until the array is full. A
        // count of 0 returns an empty array without reading.
        while (offset < count) {
            final int read = in.read(result, offset, count - offset);
            if (read < 0) {
                throw new EOFException(
                    "End of stream after " + offset + " of " + count + " bytes");
            }
            offset += read;
        }
        return result;
    }

    /**
     * Writes an int as four bytes, most significant byte first.
     *
     * @param out the stream to write to
     * @param value the value to write
     * @throws IOException if the stream cannot be written
     */
    public static void writeIntBigEndian(OutputStream out, int value) throws IOException {
        // write(int) keeps only the low eight bits, so 0x01020304 writes 01, 02, 03, 04.
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
