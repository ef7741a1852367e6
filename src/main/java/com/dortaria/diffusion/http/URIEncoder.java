package com.dortaria.diffusion.http;

import com.dortaria.diffusion.java8.LambdaCheckedExceptionWorkarounds;
import com.dortaria.diffusion.utils.FastEncoderCore;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.function.IntPredicate;

/**
 * Encodes UTF-16 Java strings into a percent-encoded form for URIs.
 *
 * @see "RFC 3986, section 2.3"
 */
public final class URIEncoder {
    private URIEncoder() {
        // prevent instantiation
    }

    /**
     * It is written as a raw single byte in place of an unpaired surrogate. That only stays valid
     * URI output if it is ASCII and unreserved.
     */
    private static final byte REPLACEMENT = '_'; // must be ASCII

    /**
     * Set of characters that need not be percent encoded; these are the unreserved
     * characters, as defined in RFC 3986, section 2.3.
     *
     * @see "RFC 3986, section 2.3"
     */
    private static final BitSet UNRESERVED = new BitSet(128);

    /**
     * The unreserved characters, as well as reserved character '/'
     */
    private static final BitSet UNRESERVED_AND_SLASH;

    static {
        // The sets contain only ASCII. BitSet.get returns false for higher indexes, so every
        // non-ASCII char is encoded.
        for (char c = 'a'; c <= 'z'; ++c) {
            UNRESERVED.set(c);
        }

        for (char c = 'A'; c <= 'Z'; ++c) {
            UNRESERVED.set(c);
        }

        for (char c = '0'; c <= '9'; ++c) {
            UNRESERVED.set(c);
        }

        UNRESERVED.set('-');
        UNRESERVED.set('.');
        UNRESERVED.set('_');
        UNRESERVED.set('~');

        // The clone must come after UNRESERVED is filled. Adding '/' to the copy leaves UNRESERVED
        // unchanged.
        UNRESERVED_AND_SLASH = (BitSet) UNRESERVED.clone();
        UNRESERVED_AND_SLASH.set('/');
    }

    public static void percentEncode(String s, OutputStream out)
        throws IOException
    {
        percentEncode(s, b -> write(out, b), UNRESERVED::get);
    }

    public static void percentEncodePath(String s, OutputStream out)
        throws IOException
    {
        percentEncode(s, b -> write(out, b), UNRESERVED_AND_SLASH::get);
    }

    private static void write(OutputStream out, int byt) {
        try {
            out.write(byt);
        }
        catch (IOException ex) {
            // ByteWriter.write declares no checked exception, so the IOException goes through
            // sneakyThrow instead.
            LambdaCheckedExceptionWorkarounds.sneakyThrow(ex);
        }
    }

    /**
     * ByteBuffer.put throws BufferOverflowException when the buffer is full, leaving part of the
     * output written.
     */
    public static void percentEncode(String s, ByteBuffer out) {
        percentEncode(s, out::put, UNRESERVED::get);
    }

    public static void percentEncodePath(String s, ByteBuffer out) {
        percentEncode(s, out::put, UNRESERVED_AND_SLASH::get);
    }

    /**
     * Serialise the given string as UTF-8 and percent-encode non-printable characters
     * for use as a path or query parameter of a URI.
     *
     * @param s         the source
     * @param out       the output
     * @param dontEncode the characters that should not be percent encoded
     */
    private static void percentEncode(String s, ByteWriter out, IntPredicate dontEncode) {
        final int end = s.length();
        for (int i = 0; i < end; ++i) {
            // Fast case - ASCII, not requiring encoding
            final char c = s.charAt(i);
            // The characters before this one were already written as is. The slow path starts at
            // i, so nothing is written twice.
            if (!dontEncode.test(c)) {
                percentEncode(s, i, end, out, dontEncode);
                return;
            }
            out.write((byte) c);
        }
    }

    /**
     * Serialise the given string as UTF-8 and percent-encode non-printable characters
     * for use as a path or query parameter of a URI. This is the slow path, once we
     * have reached the first character that needs percent encoding from the starting offset
     *
     * @param s         the source
     * @param start     the start index
     * @param end       one after the last string index to serialise
     * @param out       the output byte buffer
     * @param dontEncode the characters that should not be percent encoded
     */
    private static void percentEncode(String s, final int start, final int end, ByteWriter out, IntPredicate dontEncode) {
        for (int i = start; i < end; ++i) {
            final char c = s.charAt(i);

            // The most common case - 1 byte UTF-8 characters
            if (c < 0x80) {
                if (dontEncode.test(c)) {
                    out.write((byte) c);
                }
                else {
                    writeEncodedCharacter(out, c);
                }
            }

            // 2 byte UTF-8 characters
            // Note: This covers Greek and Cyrillic, among others
            else if (c < 0x800) {
                // For example, 'é' (U+00E9) becomes 0xC3 0xA9, written as "%C3%A9".
                writeEncodedCharacter(out, 0xC0 | (c >> 6));
                writeEncodedCharacter(out, 0x80 | (c & 0x3F));
            }

            else if (Character.isSurrogate(c)) {
                // Decode the surrogate pair; a negative result means it is invalid
                final int uc = FastEncoderCore.parseSurrogateSequence(c, s, i, end);
                // An invalid surrogate is replaced by one unencoded byte. The loop then advances
                // by one char only.
                if (uc < 0) {
                    out.write(REPLACEMENT);
                }
                else {
                    // For example, U+1F600 becomes F0 9F 98 80, written as "%F0%9F%98%80".
                    writeEncodedCharacter(out, (0xF0 | (uc >> 18)));
                    writeEncodedCharacter(out, (0x80 | ((uc >> 12) & 0x3F)));
                    writeEncodedCharacter(out, (0x80 | ((uc >>  6) & 0x3F)));
                    writeEncodedCharacter(out, (0x80 | ((uc      ) & 0x3F)));
                    // Skips the second UTF-16 unit of the pair just encoded.
                    ++i;
                }
            }

            // The third and final case is 3 byte UTF-8
            // Note: This covers the rest of the Basic Multilingual Plane
            else {
                // For example, '€' (U+20AC) becomes E2 82 AC, written as "%E2%82%AC".
                writeEncodedCharacter(out, (0xE0 | (c >> 12)));
                writeEncodedCharacter(out, (0x80 | ((c >> 6) & 0x3F)));
                writeEncodedCharacter(out, (0x80 | (c & 0x3F)));
            }
        }
    }

    private static void writeEncodedCharacter(ByteWriter out, final int byt) {
        out.write((byte) '%');
        // The high nibble comes first, so 0xC3 gives "%C3".
        out.write(hexDigit((byt >> 4) & 0xf));
        out.write(hexDigit(byt & 0xf));
    }

    private static byte hexDigit(int i) {
        // i must be 0 to 15. Digits above 9 are uppercase A to F.
        return (byte) (i < 10 ? '0' + i : 'A' + (i - 10));
    }

    /**
     * This lets one encoding loop feed both ByteBuffer and OutputStream without a checked
     * exception.
     */
    @FunctionalInterface
    private interface ByteWriter {
        void write(byte c);
    }
}
