package com.dortaria.diffusion.utils;

import java.nio.charset.Charset;

/**
 * Charset utility functions.
 *
 */
public final class CharsetUtils {

    private CharsetUtils() {
    }

    /**
     * Standard ASCII charset.
     */
    public static final Charset ASCII =
        Charset.forName("US-ASCII");


    /**
     * UTF-8 charset name.
     */
    public static final String UTF_8_CHARSET_NAME =
        "UTF-8";

    /**
     * UTF-8 charset.
     */
    public static final Charset UTF8 =
        Charset.forName(UTF_8_CHARSET_NAME);

    /**
     * Convert a string to bytes using UTF8 charset.
     *
     * @param string to convert.
     * @return bytes.
     */
    public static byte[] stringToBytesUTF8(String string) {
        // String.getBytes with a Charset never throws for unmappable input; for UTF-8 an unpaired
        // surrogate becomes the charset's replacement byte.
        return string.getBytes(UTF8);
    }

    /**
     * Convert a string from bytes using UTF8 charset.
     *
     * @param bytes to convert.
     * @return string.
     */
    public static String bytesUTF8ToString(byte[] bytes) {
        // Decodes the whole array; a null array fails here with NullPointerException before any
        // decoding.
        return bytesUTF8ToString(bytes, 0, bytes.length);
    }

    /**
     * Convert a string from bytes using UTF8 charset.
     *
     * @param bytes to convert.
     * @param off the offset into the byte array where we start to decode
     * @param len the number of bytes to decode
     * @return string.
     */
    public static String bytesUTF8ToString(byte[] bytes,
                                             int off,
                                             int len) {
        // Malformed UTF-8 is replaced by U+FFFD rather than raising an error; off and len must lie
        // within the array or String throws.
        return new String(bytes, off, len, UTF8);
    }

    /**
     * Convert a string to bytes using ASCII charset.
     *
     * @param string to convert.
     * @return bytes.
     */
    public static byte[] stringToASCII(String string) {
        // Characters outside US-ASCII become the charset's replacement byte '?', so the result is
        // always one byte per char.
        return string.getBytes(ASCII);
    }

    /**
     * Convert a string from bytes using ASCII charset.
     *
     * @param bytes to convert.
     * @return string.
     */
    public static String asciiToString(byte[] bytes) {
        return asciiToString(bytes, 0, bytes.length);
    }

    /**
     * Convert a string from bytes using ASCII charset.
     *
     * @param bytes to convert.
     * @param off the offset into the byte array where we start to decode
     * @param len the number of bytes to decode
     * @return string.
     */
    public static String asciiToString(byte[] bytes,
                                       int off,
                                       int len) {
        // Bytes above 0x7F are not valid US-ASCII and decode to U+FFFD.
        return new String(bytes, off, len, ASCII);
    }
}
