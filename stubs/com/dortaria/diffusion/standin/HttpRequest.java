// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: reading the HTTP requests that open WebSocket connections and carry HTTP polling.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.http.HTTPHeaders;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An HTTP request head: method, path, query parameters and headers, read with the library's
 * {@link HTTPHeaders} parser.
 */
final class HttpRequest {

    private static final int MAXIMUM_HEAD = 64 * 1024;

    private final String method;
    private final String path;
    private final Map<String, String> query = new HashMap<>();
    private final Map<String, String> headers = new HashMap<>();

    private HttpRequest(HTTPHeaders head) throws IOException {
        final String[] requestLine = head.getFirstLine().split(" ");
        if (requestLine.length < 3) {
            throw new IOException("Bad request line: " + head.getFirstLine());
        }
        method = requestLine[0];
        final String target = requestLine[1];
        final int q = target.indexOf('?');
        path = percentDecode(q < 0 ? target : target.substring(0, q));
        if (q >= 0) {
            for (String parameter : target.substring(q + 1).split("&")) {
                if (parameter.isEmpty()) {
                    continue;
                }
                final int e = parameter.indexOf('=');
                if (e < 0) {
                    query.put(percentDecode(parameter), "");
                }
                else {
                    query.put(percentDecode(parameter.substring(0, e)), percentDecode(parameter.substring(e + 1)));
                }
            }
        }
        head.forEach((name, value) -> headers.putIfAbsent(name.trim().toLowerCase(Locale.ROOT), value));
    }

    /**
     * Reads a request head.
     *
     * @return the request, or null if the stream ended before the first byte
     */
    static HttpRequest read(InputStream in) throws IOException {
        final ByteArrayOutputStream head = new ByteArrayOutputStream(512);
        int matched = 0;
        while (matched < 4) {
            final int b = in.read();
            if (b < 0) {
                if (head.size() == 0) {
                    return null;
                }
                throw new EOFException("End of stream in HTTP request head");
            }
            head.write(b);
            if (head.size() > MAXIMUM_HEAD) {
                throw new IOException("HTTP request head too long");
            }
            matched = b == (matched % 2 == 0 ? '\r' : '\n') ? matched + 1 : b == '\r' ? 1 : 0;
        }
        final HTTPHeaders headers = HTTPHeaders.parseBuffer(ByteBuffer.wrap(head.toByteArray()));
        if (headers == null) {
            throw new IOException("Incomplete HTTP request head");
        }
        return new HttpRequest(headers);
    }

    String getMethod() {
        return method;
    }

    /**
     * @param name the header name, any case
     * @return the raw header value or null
     */
    String header(String name) {
        return headers.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * A connection parameter: from the query string, else from a header of the same name, percent
     * decoded ({@code +} stays a plus).
     *
     * @param name the parameter name
     * @return the value or null
     */
    String parameter(String name) {
        final String value = query.get(name);
        if (value != null) {
            return value;
        }
        final String headerValue = header(name);
        return headerValue == null ? null : percentDecode(headerValue);
    }

    /**
     * Reads the body given by the {@code Content-Length} header.
     */
    byte[] readBody(InputStream in) throws IOException {
        final String length = header("Content-Length");
        final byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
        int read = 0;
        while (read < body.length) {
            final int n = in.read(body, read, body.length - read);
            if (n < 0) {
                throw new EOFException("End of stream in HTTP request body");
            }
            read += n;
        }
        return body;
    }

    /**
     * Writes a response with a body. Responses to one stream are written one at a time.
     */
    static void writeResponse(OutputStream out, String status, String extraHeaders, byte[] body) throws IOException {
        final String head = "HTTP/1.1 " + status + "\r\n" +
            extraHeaders +
            "Content-Length:" + body.length + "\r\n" +
            "\r\n";
        synchronized (out) {
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        }
    }

    private static String percentDecode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            }
            else {
                final byte[] encoded = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(encoded, 0, encoded.length);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return method + " " + path + " " + query + " " + headers;
    }
}
