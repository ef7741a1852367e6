package com.dortaria.diffusion.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Common methods shared between both encoders.
 *
 */
public final class FastEncoderCore {

    private FastEncoderCore() {

    }

    /**
     * Calculate the code point from a high surrogate followed by
     * a low surrogate UTF-16 sequence.
     *
     * <em>Assumes</em> we are looking at a surrogate, and want
     * the two surrogates reduced to a single code point. If the
     * character is not a high surrogate followed by a low surrogate,
     * -1 is returned.
     *
     * @param hs The surrogate character at the current position.
     * @param source The string being read.
     * @param srcPosition The position of {@code hs} in the string.
     * @param srcLength The length of the string.
     * @return The code point, or -1 if the sequence is not valid.
     */
    public static int parseSurrogateSequence(
        char hs,
        String source,
        int srcPosition,
        int srcLength) {
            // A low surrogate, or a high surrogate at the end of the string, is treated as
            // invalid.
            if (srcLength - srcPosition >= 2 &&
                Character.isHighSurrogate(hs)) {
                // This should always be correct after the check above
                char ls = source.charAt(srcPosition + 1);
                if (!Character.isLowSurrogate(ls)) {
                    return -1;
                }
                // Example: the pair D83D DE00 gives 0x1F600.
                return Character.toCodePoint(hs, ls);
            }
            return -1;
    }

    /**
     * Byte representing a '?' in US-ASCII.
     */
    static final byte REPLACEMENT = (byte) 0x3F; // '?';


   /**
     * Find the length of the encoded string in bytes.
     *
     * @param source The string for reading.
     * @return The number of bytes the string will take.
     */
    static int utf8Length(final String source) {
        final int sl = source.length();

        // Count pure ASCII as fast as possible
        for (int sp = 0; sp < sl; sp++) {
            char c = source.charAt(sp);
            if (c < ASCII_LIMIT) {
                continue;
            }
            // The first sp chars were all ASCII, one byte each.
            return sp +
                utf8LengthNonAscii(
                    source,
                    sp,
                    sl);
        }
        // All characters are single byte please
        return sl;
    }

    /**
     * Upper limit for US-ASCII character.
     */
    private static final int ASCII_LIMIT = 0x80; // 128

    /**
     * Calculate the number of bytes taken to encode the string,
     * starting from given position. We already know that the positions
     * less than sp are occupied by ASCII characters. This code does no
     * checking of the encoding.
     *
     * @param source The string for scanning.
     * @param sourceStart The character position just after the
     * run of ASCII characters seen so far.
     * @param sourceLength The full length of the input string.
     * @return The number of bytes to encode the string in UTF-8.
     */
    private static int utf8LengthNonAscii(
        final String source,
        final int sourceStart,
        final int sourceLength) {
            int dp = 0;
            for (int sp = sourceStart; sp < sourceLength; sp++) {
                char c = source.charAt(sp);
                if (c < ASCII_LIMIT) {
                    // US-ASCII
                    dp += 1;
                } else if (c < SMALL_LIMIT) {
                    // Between U+0080 and U+07FF
                    dp += 2;
                } else {
                    if (Character.isSurrogate(c)) {
                        // This must match the encoders: a valid pair counts as 4 bytes and any
                        // other surrogate as the single '?' byte.
                        if (sourceLength - sp >= 2 &&
                            Character.isHighSurrogate(c) &&
                            Character.isLowSurrogate(
                                source.charAt(sp + 1))) {
                            // Correct surrogate sequence
                            dp += 4;
                            // Consumes the low surrogate of the pair.
                            sp++;
                        } else {
                            dp++;
                        }
                    } else {
                        // 2-byte max U+07FF and 3-byte max U+FFFF
                        dp += 3;
                    }
                }
            };
        return dp;
    }

    /**
     * Upper limit for a two-byte UTF-8 character.
     */
    private static final int SMALL_LIMIT = 0x800; // 2048

    /**
     * Encode a string into bytes from the char buffer.
     * <p>
     * You will not normally want to call this method directly; if you do, make
     * sure you know well what you are doing. You really, really need to test
     * this specific routine well. (If you make any change to the code, re-test
     * everything.)
     *
     * @param source The string for reading.
     * @param to The output stream.
     * @throws IOException If writing to the output stream fails.
     */
    static void utf8Encode(
        final String source,
        final OutputStream to)
        throws IOException {
            final int sl = source.length();
            // Encode pure ASCII as fast as possible
            for (int sp = 0; sp < sl; sp++) {
                char c = source.charAt(sp);
                if (c < ASCII_LIMIT) {
                    // OutputStream.write(int) writes the low 8 bits, so the cast keeps ASCII
                    // intact.
                    to.write((byte) c);
                } else {
                    // Hands over the rest of the string starting at this char, which already has c
                    // at position sp.
                    utf8EncodeNonAscii(
                        source,
                        sp,
                        sl,
                        to);
                    return;
                }
            }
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
     * @param sp The position of the first non-ASCII character.
     * @param charsLength The length of the string.
     * @param to The output stream.
     * @throws IOException If writing to the output stream fails.
     */
    private static void utf8EncodeNonAscii(
        final String source,
        int sp,
        final int charsLength,
        final OutputStream to)
        throws IOException {
            // The loop is entered only with sp less than charsLength; it exits once sp reaches the
            // end. Writing the empty string never reaches here.
            for (;;) {
                char c = source.charAt(sp);
                if (c < ASCII_LIMIT) {
                    // US-ASCII
                    to.write((byte) c);
                } else if (c < SMALL_LIMIT) {
                    // Between U+0080 and U+07FF
                    to.write((byte) (0xc0 | (c >> 6)));
                    to.write((byte) (0x80 | (c & 0x3f)));
                } else {
                    if (Character.isSurrogate(c)) {
                        final int uc = parseSurrogateSequence(c,
                            source,
                            sp,
                            charsLength);
                        if (uc < 0) {
                            // An invalid surrogate writes one '?' and advances by a single char.
                            to.write(REPLACEMENT);
                        } else {
                            to.write((byte) (0xf0 | (uc >> 18)));
                            to.write((byte) (0x80 | ((uc >> 12) & 0x3f)));
                            to.write((byte) (0x80 | ((uc >> 6) & 0x3f)));
                            to.write((byte) (0x80 | (uc & 0x3f)));
                            // Skips the low surrogate; the sp++ below then moves past the pair.
                            sp++;
                        }
                    } else {
                        // 2-byte max U+07FF and 3-byte max U+FFFF
                        to.write((byte) (0xe0 | (c >> 12)));
                        to.write((byte) (0x80 | ((c >> 6) & 0x3f)));
                        to.write((byte) (0x80 | (c & 0x3f)));
                    }
                }
                sp++;
                if (sp == charsLength) {
                    return;
                }
            }
    }

    /**
     * Encode a string into bytes from the char buffer, assuming that
     * it is ASCII; characters out of range are replaced with '?'.
     * <p>
     * No attempt is made to translate characters with roughly equivalent
     * glyphs, such as accented letters in Latin-based languages.
     *
     * @param input The string for reading.
     * @param to The output stream.
     * @throws IOException If writing to the output stream fails.
     */
    static void asciiEncode(String input, OutputStream to) throws IOException {
        final int sl = input.length();
        int rp = 0;
        while (rp < sl) {
            byte b;
            char c = input.charAt(rp);
            if (c < ASCII_LIMIT) {
                b = (byte) c;
            } else {
                // A surrogate pair yields one '?', matching the ByteBuffer version of this method.
                if (rp + 1 < sl &&
                    Character.isHighSurrogate(c) && Character.isLowSurrogate(input.charAt(rp + 1))) {
                    rp++;
                }
                b = REPLACEMENT;
            }
            to.write(b);
            rp++;
        }
    }
}
