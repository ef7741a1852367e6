package com.dortaria.diffusion.utils;

/**
 * Base-64 encoding and decoding (RFC 4648, standard alphabet, with padding).
 */
public final class Base64 {

    private Base64() {
        // Prevent instantiation
    }

    /**
     * Encodes bytes as Base-64 text.
     *
     * @param bytes the bytes to encode
     * @return the encoded text
     */
    public static String encode(byte[] bytes) {
        // Standard alphabet with padding: the bytes {1, 2} encode to "AQI=".
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Decodes Base-64 text.
     *
     * @param encoded the text to decode
     * @return the decoded bytes
     * @throws IllegalArgumentException if the text is not valid Base-64
     */
    public static byte[] decode(String encoded) {
        // The basic decoder rejects line breaks and any character outside the alphabet.
        return java.util.Base64.getDecoder().decode(encoded);
    }
}
