package com.dortaria.diffusion.http;

import com.dortaria.diffusion.io.http.ParseHTTPException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * Parser for initial HTTP header blocks.
 *
 * The headers are exposed as a string containing all the header lines and
 * an array of positions into the string where each line starts.
 *
 */
public final class HTTPHeaders {
    /**
     * The name of the ISO-8859-1 character set.
     */
    private static final String ISO_8859_1_NAME = "ISO-8859-1";

    /**
     * Maximum length of a line of the headers in bytes.
     */
    private static final int MAX_HEADER_LENGTH = Integer.getInteger("diffusion.http.maxheadersize", 16 * 1024);

    /**
     * Carriage return.
     */
    private static final char CR = '\r';

    /**
     * Line feed.
     */
    private static final char LF = '\n';

    /**
     * Colon.
     */
    private static final char COLON = ':';

    /**
     * The data for the headers.
     */
    private final String data;

    /**
     * The index of the start of each line within {@link #data}.
     */
    private final int[] starts;

    /**
     * Parse the headers from the given the buffer. If the buffer does not
     * contain the full headers, the position of the buffer is moved to its
     * limit. If the full headers are present, the position of the buffer is
     * modified to point to just after them.
     *
     * Note that the HTTP specification states that the headers are encoded in
     * ISO-8859-1. This is assumed by this method.
     *
     * @param b the buffer to parse the headers from.
     * @return The headers parsed from the buffer, or null if the full headers
     *   are not present.
     * @throws ParseHTTPException If an invalid header was received.
     */
    public static HTTPHeaders parseBuffer(final ByteBuffer b) throws ParseHTTPException {
        int i = 0;
        int start = b.position();
        int lastHeader = start;
        boolean seenColon = false;

        // Two bytes are needed so a CR can be checked against the LF after it. A lone trailing
        // byte is left for the incomplete-input path below.
        while (b.remaining() >= 2) { // Both a CR and an LF
            final int v = b.get();

            if (v == CR) {
                if (b.get() != LF) {
                    throw parseHTTPException("CR without LF", i);
                }
                final int p = b.position();
                // The line just ended holds only CRLF, so this is the blank line that ends the
                // block. For example, with "A\r\n\r\n" at offset 0, the first CRLF sets lastHeader
                // to 3, and the second gives p = 5 = 3 + 2.
                if (p == lastHeader + 2) {
                    // Empty line
                    if (i == 0) {
                        // A blank line before any other line means there is no status or request
                        // line.
                        throw parseHTTPException("No HTTP status line", i);
                    }
                    final byte[] result = new byte[p - start];
                    // Rewinds to copy the whole block, including the blank line. The get then
                    // leaves the position just past it.
                    b.position(start);
                    b.get(result, 0, p - start);

                    // There are i non-blank lines plus the blank line. Each of those lines ends
                    // with a CRLF, giving i + 1 line starts.
                    return new HTTPHeaders(iso8859ToString(result), i + 1);
                }
                lastHeader = p;
                // The first line is exempt from this check. Every later line needs a colon
                // somewhere, so forEach can rely on indexOf finding one.
                if (i > 0 && !seenColon) {
                    throw parseHTTPException("Invalid header line", i);
                }
                ++i;
                seenColon = false;
            } else {
                // Counts bytes since the start of the current line. This bounds the length of each
                // line, not of the whole block.
                if (b.position() - lastHeader > MAX_HEADER_LENGTH) {
                    throw parseHTTPException("HTTP header is too long", i);
                }
                if (v == COLON) {
                    seenColon = true;
                }
            }
        }
        // The headers are incomplete. The scanned bytes are consumed and null tells the caller
        // that more data is needed.
        b.position(b.limit());
        return null;
    }

    /**
     * Create a {@link ParseHTTPException} with the given {@code message}.
     * @param message Exception message
     * @param i Line number
     * @return the exception
     */
    private static ParseHTTPException parseHTTPException(String message, int i) {
        return new ParseHTTPException(message + " at line " + i);
    }

    /**
     * Private constructor.
     * @param data The header data.
     * @param lineCount The number of lines.
     */
    private HTTPHeaders(String data, int lineCount) throws ParseHTTPException {
        this.data = data;
        int[] ss = new int[lineCount];
        int l = 0;

        // Records the index after each CRLF. starts[0] is therefore the first header line, and the
        // last entry equals data.length(). For n headers, the array holds n + 2 entries.
        for (int i = 0; i < data.length(); ++i) {
            if (data.charAt(i) == CR) {
                // The parser has already rejected any CR not followed by LF.
                assert data.charAt(i + 1) == LF;
                ss[l] = i + 2;
                ++l;
            }
        }
        this.starts = ss;
    }

    /**
     * Get the first line of the header.
     *
     * @return the first line of the header.
     */
    public String getFirstLine() {
        // The first line is the only one with no entry in starts. Subtracting 2 drops its CRLF.
        return data.substring(0, starts[0] - 2);
    }

    /**
     * Get the number of headers.
     *
     * @return the number of headers.
     */
    public int getNumberOfHeaders() {
        // Excludes the start of the blank line and the end of the block.
        return starts.length - 2;
    }

    /**
     * Get the total size of the headers.
     *
     * @return The total size of the headers.
     */
    public int size() {
        return data.length();
    }

    /**
     * Find the header in the header block with the given key. The keys are
     * compared case-insensitive.
     *
     * @param key the key to find.
     * @return The value for the key, or null if it is not present.
     */
    public String find(String key) {
        final int keyLength = key.length();
        for (int i = 0; i < starts.length - 1; ++i) {
            final int s = starts[i];
            // The colon must follow the key directly. Only the first matching line is returned.
            if (data.regionMatches(true, s, key, 0, keyLength)
                    && data.charAt(s + keyLength) == COLON) {
                final String value = data.substring(s + keyLength + 1, starts[i + 1] - 2);
                return value.trim();
            }
        }

        return null;
    }

    /**
     * Find a header with a given key and a matching value.
     * @param key the header key.
     * @param valueMatcher predicate that is applied to the value of each header found with
     * the given key
     * @return true if there is a header with the given key whose value tests true with
     * {@code valueMatcher}
     */
    public boolean hasHeaderMatching(String key, Predicate<String> valueMatcher) {
        final int keyLength = key.length();
        for (int i = 0; i < starts.length - 1; ++i) {
            final int s = starts[i];
            if (data.regionMatches(true, s, key, 0, keyLength)
                    && data.charAt(s + keyLength) == COLON) {
                // Unlike find, the value is passed untrimmed, so any leading space after the colon
                // reaches the predicate.
                final String value = data.substring(s + keyLength + 1, starts[i + 1] - 2);
                if (valueMatcher.test(value)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Enumerate each header by calling a {@link BiConsumer}.
     *
     * @param consumer a method taking the header key followed by the value
     */
    public void forEach(BiConsumer<String, String> consumer) {
        // Stops before the blank line. The first colon splits the line, so values may contain
        // colons. Names are not trimmed.
        for (int i = 0; i < starts.length - 2; ++i) {
            final int s = starts[i];
            final int e = starts[i + 1] - 2;
            final int colon = data.indexOf(COLON, s);
            consumer.accept(
                data.substring(s, colon),
                data.substring(colon + 1, e).trim());
        }
    }

    /**
     * Get the text of the headers.
     */
    @Override
    public String toString() {
        return data;
    }

    /**
     * Convert {@code bytes } to a  string using {@code ISO-8859-1} encoding.
     * @param bytes Bytes
     * @return {@code bytes} converted to a string
     */
    private static String iso8859ToString(byte[] bytes) {
        return iso8859ToString(bytes, 0, bytes.length);
    }

    /**
     * Convert a subset {@code bytes } to a string using {@code ISO-8859-1} encoding.
     * @param bytes Bytes
     * @param offset Start
     * @param length Number of bytes to convert
     * @return {@code bytes} converted to a string
     */
    private static String iso8859ToString(byte[] bytes, int offset, int length) {
        try {
            return new String(bytes, offset, length, ISO_8859_1_NAME);
        }
        catch (final UnsupportedEncodingException e) {
            // ISO-8859-1 is a charset every Java platform must support, so this is unreachable.
            throw new AssertionError(e);
        }
    }
}
