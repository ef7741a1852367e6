package com.dortaria.diffusion.io.encoding;

import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.FastEncoder;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * This class provides static methods to encode and decode standard Java primitives into and out of streams.
 */
public final class EncodedDataCodec {

    private EncodedDataCodec() {}

    /**
     * Encode a single byte into the specified stream.
     * 
     * @param out {@link OutputStream} to encode the data into
     * @param value is the byte to write
     * @throws IOException if there was an error writing to the stream
     */
    public static void writeByte(OutputStream out, byte value) throws IOException {
        out.write(value);
    }

    /**
     * Decode a single byte from the specified stream.
     * 
     * @param in is the {@link InputStream} to read the data from
     * @return the value of the encoded byte
     * @throws IOException if there was a problem reading from the stream or the stream contains no data
     */
    public static byte readByte(InputStream in) throws IOException {
        // A -1 means end of stream. It must be checked before the byte cast, where it would turn
        // into the valid byte value -1.
        int i = in.read();
        if (i == -1) {
            throw new IOException("Stream exhausted");
        }
        return (byte) i;
    }

    /**
     * Encode a number into the given stream.
     * 
     * The number is encoded into either 1, 2, 3, 4 or 5 bytes.
     * 
     * @param out is the {@link OutputStream} to encode the int into
     * @param value is the number to encode
     * @throws IOException there was an error writing to the stream
     */
    public static void writeInt32(OutputStream out, int value) throws IOException {
        int v = value;
        while (true) {
            // Seven bits are written per byte, and a set high bit marks that another byte follows.
            // For example, 300 is written as 0xAC 0x02.
            if ((v & ~0x7FL) == 0) {
                out.write(v);
                return;
            } else {
                out.write((v & 0x7F) | 0x80);
                // The unsigned shift lets negative values finish: they always take 5 bytes instead
                // of looping forever.
                v >>>= 7;
            }
        }
    }

    /**
     * Reads a 'int32' value as defined by {@link #writeInt32(OutputStream, int)}
     * 
     * @param in The input stream to read the value from
     * @return The value read from the stream
     * @throws IOException If the stream does not contain a valid encoded value
     */
    public static int readInt32(InputStream in) throws IOException {
        int shift = 0, result = 0;
        // Shifts 0, 7, 14, 21 and 28 allow at most five bytes. A continuation bit on the fifth
        // byte is rejected as malformed.
        while (shift < 32) {
            byte i = readByte(in);
            result |= (i & 0x7F) << shift;
            if ((i & 0x80) == 0) {
                return result;
            }
            shift += 7;
        }
        throw new IOException("Malformed int32");
    }

    /**
     * Encode a number into the given byte buffer.
     * 
     * The number is encoded into either 1, 2, 3, 4 or 5 bytes.
     * 
     * @param out is the {@link ByteBuffer} to encode the int into
     * @param value is the number to encode
     */
    public static void writeInt32(ByteBuffer out, int value) {
        int v = value;
        while (true) {
            if ((v & ~0x7FL) == 0) {
                out.put((byte) v);
                return;
            } else {
                out.put((byte) ((v & 0x7F) | 0x80));
                v >>>= 7;
            }
        }
    }

    /**
     * Reads a 'int32' value as defined by {@link #writeInt32(OutputStream, int)} from a ByteBuffer
     * 
     * @param in The input buffer to read the value from
     * @return The value read from the buffer
     * @throws IOException If the buffer does not contain a valid encoded value
     */
    public static int readInt32(ByteBuffer in) throws IOException {
        int shift = 0, result = 0;
        while (shift < 32) {
            // ByteBuffer.get throws BufferUnderflowException rather than IOException when the
            // buffer runs out mid-value.
            byte i = in.get();
            result |= (i & 0x7F) << shift;
            if ((i & 0x80) == 0) {
                return result;
            }
            shift += 7;
        }
        throw new IOException("Malformed int32");
    }

    /**
     * Gets the length for an encoded int32
     * 
     * @param v number to be tested
     * @return the number of bytes required to write to a stream
     */
    public static int lengthOfEncodedInt32(final int v) {
        // A negative int has its top bit set, so it always encodes as 5 bytes.
        if (v < 0) {
            return 5;
        }
        // The thresholds are powers of 128, one per additional 7-bit group: 2^7, 2^14, 2^21 and
        // 2^28.
        if (v < 128) {
            return 1;
        }
        if (v < 16384) {
            return 2;
        }
        if (v < 2097152) {
            return 3;
        }
        if (v < 268435456) {
            return 4;
        }
        return 5;
    }

    /**
     * Encode a long value into the given stream. The number is encoded using up to 10 bytes.
     * 
     * @param out is the {@link OutputStream} to encode the long into
     * @param value is the value to encode
     * @throws IOException if there was a problem writing to the stream
     */
    public static void writeInt64(OutputStream out, long value) throws IOException {
        long v = value;
        while (true) {
            if ((v & ~0x7FL) == 0) {
                out.write((int) v);
                return;
            } else {
                out.write((int) (v & 0x7FL) | 0x80);
                v >>>= 7;
            }
        }
    }

    /**
     * Reads a 'int64' value as defined by {@link #writeInt64(OutputStream, long)}
     * 
     * @param in The input stream to read the value from
     * @return The value read from the stream
     * @throws IOException If the stream does not contain a valid encoded value
     */
    public static long readInt64(InputStream in) throws IOException {
        int shift = 0;
        long result = 0;
        // Shifts 0 to 63 in steps of 7 allow up to ten bytes.
        while (shift < 64) {
            byte i = readByte(in);
            // The cast to long comes before the shift so that shifts of 32 and above are not
            // truncated to int width.
            result |= (long) (i & 0x7F) << shift;
            if ((i & 0x80) == 0) {
                return result;
            }
            shift += 7;
        }
        throw new IOException("Malformed int64");
    }

    /**
     * Gets the length for an encoded int64
     * 
     * @param v number to be tested
     * @return the number of bytes required to write to a stream
     */
    public static int lengthOfEncodedInt64(final long v) {
        // A negative long has its top bit set and is written by writeInt64 in 10 bytes.
        if (v < 0) {
            return 10;
        }
        if (v < 128) {
            return 1;
        }
        if (v < 16384) {
            return 2;
        }
        if (v < 2097152) {
            return 3;
        }
        if (v < 268435456) {
            return 4;
        }
        // The thresholds continue as powers of 128: 2^35, 2^42, 2^49 and 2^56.
        if (v < 34359738368L) {
            return 5;
        }
        if (v < 4398046511104L) {
            return 6;
        }
        if (v < 562949953421312L) {
            return 7;
        }
        if (v < 72057594037927936L) {
            return 8;
        }
        return 9;
    }

    /**
     * Encode a byte array to an output stream.
     * 
     * @param out is the {@link OutputStream} to write the data to
     * @param bytes is the byte array to encode
     * @throws IOException if there was an error writing to the output stream
     */
    public static void writeByteArray(OutputStream out, byte[] bytes) throws IOException {
        // The length prefix comes first so that readByteArray knows how many bytes follow.
        writeInt32(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Reads a byte array from the given stream.
     * 
     * @param in is the {@link InputStream} to read the array from
     * @return the newly created array
     * @throws IOException if there was a problem reading from the stream
     */
    public static byte[] readByteArray(InputStream in) throws IOException {
        int count = readInt32(in);
        return IOUtils.readByteArray(in, count);
    }

    /**
     * Writes a string into the stream.
     * 
     * @param out is the stream to write the string to
     * @param s the string to write
     * @throws IOException if there was a problem writing to the stream
     */
    public static void writeString(OutputStream out, String s) throws IOException {
        // The prefix is the UTF-8 byte count, not the char count, because readString reads that
        // many bytes before decoding.
        writeInt32(out, FastEncoder.utf8Length(s));
        FastEncoder.utf8Encode(s, out);
    }

    /**
     * Read a string from the specified stream.
     * 
     * @param in is the {@link InputStream} to read from
     * @return the string instance
     * @throws IOException if there was a problem reading from the stream
     */
    public static String readString(InputStream in) throws IOException {
        return CharsetUtils.bytesUTF8ToString(readByteArray(in));
    }

    /**
     * Write a boolean. Booleans are always encoded using single byte unlike numbers. So this is not necessary unless you
     * just want a standard interface for primitives.
     */
    public static void writeBoolean(OutputStream out, boolean flag) throws IOException {
        out.write(flag ? 1 : 0);
    }

    /**
     * Read a boolean value.
     */
    public static boolean readBoolean(InputStream in) throws IOException {
        byte b = readByte(in);
        // Only 0 and 1 are accepted, matching what writeBoolean produces.
        if (b == 0) {
            return false;
        } else if (b == 1) {
            return true;
        } else {
            throw new IOException("Malformed boolean");
        }
    }
}
