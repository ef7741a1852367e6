package com.dortaria.diffusion.utils;

import com.dortaria.diffusion.utils.unsafe.UnsafeAccess;
import com.dortaria.diffusion.utils.unsafe.UnsafeDirectByteBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import sun.misc.Unsafe;

/**
 * Writes data into buffers.
 *
 */
public final class FastEncoder {

    private FastEncoder() {
        // Prevent instantiation
    }

    /**
     * Encode a string into bytes from the char buffer.
     * <p>
     * This implementation assumes a Java {@code String} is proper UTF-16.
     * Properly unmatched surrogates are converted to a '?'.
     * <p>
     * This encoder knows nothing of byte-order marks.
     *
     * @param input The string for reading.
     * @param output The byte buffer to write to, independent read/write
     * buffers.
     */
    public static void utf8Encode(String input, ByteBuffer output) {
        final long destinationData;
        final long start;
        final byte[] destination;
        if (output.hasArray()) {
            destination = output.array();
            // For a heap buffer, Unsafe addresses are relative to the array object, so the base
            // offset and arrayOffset are added. A read-only heap buffer reports no array and would
            // fall into the direct branch.
            destinationData = ARRAY_BASE_OFFSET + output.arrayOffset();
            start = destinationData;
        } else {
            destination = null;
            // For a direct buffer the array is null and Unsafe uses absolute memory addresses.
            destinationData = UnsafeDirectByteBuffer.getAddress(output);
            start = destinationData;
        }
        // Position and limit are converted to addresses in the same space as start, so the write
        // pointer that comes back converts directly to a position.
        final long wp = utf8Encode(input, destination,
            start + output.position(),
            start + output.limit());
        // Only the position moves; the limit is left unchanged. On overflow an exception is thrown
        // before this line, but bytes already written stay in the buffer.
        output.position((int) (wp - start));
    }

    /**
     * Offset of memory address to the beginning of a byte[].
     */
    private static final int ARRAY_BASE_OFFSET =
        UnsafeAccess.UNSAFE.arrayBaseOffset(byte[].class);

    /**
     * Encode a string into bytes from the char buffer.
     * <p>
     * This implementation assumes a Java {@code String} is proper UTF-16.
     * Properly unmatched surrogates are converted to '?'.
     * <p>
     * This implementation is designed for short strings that are likely to be
     * encoded using 1-3 byte encodings of the characters. The algorithm used
     * writes ASCII first and writes the rest byte-by-byte for the rest of the
     * string. No loop unrolling is done.
     *
     * @param source The string for reading.
     * @param destination The byte array to write to.
     * @param initial The starting address.
     * @param offsetLimit The ending address.
     * @return the new write pointer to the destination.
     */
    private static long utf8Encode(
        String source,
        byte[] destination,
        long initial,
        long offsetLimit) {
        final int sl = source.length();
        // Every char needs at least one byte, so if the string cannot fit even as pure ASCII the
        // method fails before writing anything.
        final long al = initial + sl;
        if (al > offsetLimit) {
            throw new BufferOverflowException();
        }
        long dp = initial;
        int sp = 0;
        // Encode pure ASCII as fast as possible
        while (dp < al) {
            char c = source.charAt(sp);
            if (c < ASCII_LIMIT) {
                UnsafeAccess.UNSAFE.putByte(destination, dp, (byte) c);
                sp++;
                dp++;
            } else {
                // From the first non-ASCII char onward, every write is bounds-checked against
                // offsetLimit because the output can grow to up to four bytes per char.
                return utf8EncodeNonAscii(source, sp,
                    destination, dp,
                    offsetLimit);
            }
        }
        return dp;
    }

    /**
     * Encode a string into bytes from the char buffer.
     * <p>
     * You will not normally want to call this method directly; if you do, make
     * sure you know well what you are doing. You really, really need to test
     * this specific routine well. (If you make any change to the code, re-test
     * everything.)
     *
     * @param source The string for reading.
     * @param sourceStart The position of the first non-ASCII character.
     * @param destination The byte array to write to.
     * @param initial The starting address.
     * @param offsetLimit The ending address.
     * @return the new write pointer to the destination.
     */
    private static long utf8EncodeNonAscii(
        String source,
        int sourceStart,
        byte[] destination,
        long initial,
        long offsetLimit) {
        int sp = sourceStart;
        final int sl = source.length();
        long dp = initial;
        final Unsafe unsafe = UnsafeAccess.UNSAFE;
        do {
            char c = source.charAt(sp);
            if (c < ASCII_LIMIT) {
                // US-ASCII
                if (dp + 1 > offsetLimit) {
                    throw new BufferOverflowException();
                }
                unsafe.putByte(destination, dp++,
                    (byte) c);
            } else if (c < SMALL_LIMIT) {
                // Between U+0080 and U+07FF
                if (dp + 2 > offsetLimit) {
                    throw new BufferOverflowException();
                }
                unsafe.putByte(destination, dp++,
                    (byte) (0xc0 | (c >> 6)));
                unsafe.putByte(destination, dp++,
                    (byte) (0x80 | (c & 0x3f)));
            } else {
                if (Character.isSurrogate(c)) {
                    // Space for four bytes is required even when only one '?' ends up being
                    // written.
                    if (dp + 4 > offsetLimit) {
                        throw new BufferOverflowException();
                    }
                    // A negative result means a lone or reversed surrogate, which is written as a
                    // single '?'.
                    final int uc = FastEncoderCore.parseSurrogateSequence(c, source, sp, sl);
                    if (uc < 0) {
                        unsafe.putByte(destination, dp++, FastEncoderCore.REPLACEMENT);
                    } else {
                        // Example: U+1F600 encodes as F0 9F 98 80.
                        unsafe.putByte(destination, dp++,
                            (byte) (0xf0 | (uc >> 18)));
                        unsafe.putByte(destination, dp++,
                            (byte) (0x80 | ((uc >> 12) & 0x3f)));
                        unsafe.putByte(destination, dp++,
                            (byte) (0x80 | ((uc >> 6) & 0x3f)));
                        unsafe.putByte(destination, dp++,
                            (byte) (0x80 | (uc & 0x3f)));
                        // Skips the low surrogate here; the loop increment then moves past the
                        // pair.
                        sp++;
                    }
                } else {
                    if (dp + 3 > offsetLimit) {
                        throw new BufferOverflowException();
                    }
                    // 2-byte max U+07FF and 3-byte max U+FFFF
                    unsafe.putByte(destination, dp++,
                        (byte) (0xe0 | (c >> 12)));
                    unsafe.putByte(destination, dp++,
                        (byte) (0x80 | ((c >> 6) & 0x3f)));
                    unsafe.putByte(destination, dp++,
                        (byte) (0x80 | (c & 0x3f)));
                }
            }
        } while (++sp < sl);
        return dp;
    }

    /**
     * Upper limit for US-ASCII character.
     */
    private static final int ASCII_LIMIT = 0x80;

    /**
     * Upper limit for a two-byte UTF-8 character.
     */
    private static final int SMALL_LIMIT = 0x800;

    /**
     * Find the length of the encoded string in bytes.
     *
     * @param string The string for reading.
     * @return The number of bytes the string will take.
     */
    public static int utf8Length(String string) {
        return FastEncoderCore.utf8Length(string);
    }

    /**
     * Encode a string into bytes from the char buffer.
     *
     * @param str The string for reading.
     * @param to The output stream to write to.
     * @throws IOException If writing to the output stream causes an error.
     */
    public static void utf8Encode(String str, OutputStream to) throws IOException {
        FastEncoderCore.utf8Encode(str, to);
    }

    /**
     * Encode a string into bytes from the char buffer, assuming that
     * it is ASCII; characters out of range are replaced with '?'.
     * <p>
     * No attempt is made to translate characters with roughly equivalent
     * glyphs, such as accented letters in Latin-based languages.
     *
     * @param input The string for reading.
     * @param output The byte buffer to write to, independent read/write
     * buffers.
     */
    public static void asciiEncode(String input, ByteBuffer output) {
        final long destinationData;
        final byte[] destination;
        if (output.hasArray()) {
            destination = output.array();
            destinationData = ARRAY_BASE_OFFSET + output.arrayOffset();
        } else {
            destination = null;
            destinationData = UnsafeDirectByteBuffer.getAddress(output);
        }
        final int sl = input.length();
        // Each char takes exactly one byte, and a surrogate pair only one, so remaining() is an
        // upper bound that is checked before any write.
        if (sl > output.remaining()) {
            throw new BufferOverflowException();
        }
        int wp = output.position();
        int rp = 0;
        while (rp < sl) {
            byte b;
            char c = input.charAt(rp);
            if (c < ASCII_LIMIT) {
                b = (byte) c;
            } else {
                // A valid surrogate pair becomes one '?' rather than two.
                if (rp + 1 < sl &&
                    Character.isHighSurrogate(c) && Character.isLowSurrogate(input.charAt(rp + 1))) {
                    rp++;
                }
                b = FastEncoderCore.REPLACEMENT;
            }
            // The write pointer is the buffer position, so it is added to the base address.
            UnsafeAccess.UNSAFE.putByte(destination, destinationData + wp, b);
            wp++;
            rp++;
        }
        output.position(wp);
    }

    /**
     * Encode a string into bytes from the char buffer, assuming that
     * it is ASCII; characters out of range are replaced with '?'.
     * <p>
     * No attempt is made to translate characters with roughly equivalent
     * glyphs, such as accented letters in Latin-based languages.
     *
     * @param input The string for reading.
     * @param to The output stream to write to.
     * @throws IOException If writing to the output stream causes an error.
     */
    public static void asciiEncode(String input, OutputStream to) throws IOException {
        FastEncoderCore.asciiEncode(input, to);
    }
}
