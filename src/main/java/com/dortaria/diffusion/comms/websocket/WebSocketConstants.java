package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Constants for web socket end points.
 */
public final class WebSocketConstants {

    private WebSocketConstants() {
    }

    /**
     * The SHA-1 thread local for the WebSocket handshake.
     */
    public static final FastThreadLocal<MessageDigest> HTTP_SHA1 =
        FastThreadLocal.withInitial(() -> {
            try {
                // One digest per thread, since a MessageDigest keeps state between update and
                // digest calls.
                return MessageDigest.getInstance("SHA1");
            } catch (NoSuchAlgorithmException e) {
                // An unavailable algorithm surfaces as an error on a thread's first access, not as
                // a checked exception.
                throw new ExceptionInInitializerError(e);
            }
        });

    /**
     * The HTTP V1.1 header for the Web-Socket handshake.
     */
    public static final String WEB_SOCKET_HTTP_RESPONSE_V10 =
        "HTTP/1.1 101 Switching Protocols";

    /**
     * The HTTP V1.1 header for the Web-Socket handshake.
     */
    public static final byte[] WEB_SOCKET_HTTP_RESPONSE_V10_CRLF_BYTES =
        CharsetUtils.stringToASCII(WEB_SOCKET_HTTP_RESPONSE_V10 + "\r\n");

    /**
     * Web socket upgrade header.
     */
    public static final byte[] UPGRADE_CRLF_BYTES =
        CharsetUtils.stringToASCII("Upgrade:WebSocket\r\n");

    /**
     * Web socket connection upgrade header.
     */
    public static final byte[] CONNECTION_CRLF_BYTES =
        CharsetUtils.stringToASCII("Connection:Upgrade\r\n");

    /**
     * The supported web socket header.
     */
    public static final byte[] SEC_WEBSOCKET_VERSION_HEADER_BYTES =
        CharsetUtils.stringToASCII("Sec-WebSocket-Version:13");

    /**
     * The client's origin.
     */
    public static final byte[] SEC_WEBSOCKET_ORIGIN_BYTES =
        CharsetUtils.stringToASCII("Sec-WebSocket-Origin:");

    /** WebSocket HTTP header acceptance header. */
    public static final String WEBSOCKET_ACCEPT = "Sec-WebSocket-Accept";

    /** WebSocket HTTP header acceptance header. */
    public static final byte[] WEBSOCKET_ACCEPT_BYTES =
        CharsetUtils.stringToASCII(WEBSOCKET_ACCEPT + ":");

    /**
     * The client's key header.
     */
    public static final byte[] SEC_WEBSOCKET_KEY_BYTES =
        CharsetUtils.stringToASCII("Sec-WebSocket-Key:");

    /**
     * WebSocket GUID.
     */
    public static final String WEBSOCKET_GUID =
        "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /**
     * WebSocket GUID bytes.
     */
    public static final byte[] WEBSOCKET_GUID_BYTES =
        CharsetUtils.stringToASCII(WEBSOCKET_GUID);

    public static final String UPGRADE_HEADER = "upgrade";

    public static final String ORIGIN_HEADER = "origin";

    /** WebSocket HTTP header upgrade header value. */
    public static final String UPGRADE_HEADER_VALUE = "WebSocket";

    /** WebSocket HTTP header "sec-websocket-key". */
    public static final String SEC_WEBSOCKET_KEY = "sec-websocket-key";

    /** WebSocket HTTP header "sec-websocket-version". */
    public static final String SEC_WEBSOCKET_VERSION = "sec-websocket-version";


    /** WebSocket HTTP header "sec-websocket-protocol". */
    public static final String WEBSOCKET_PROTOCOL_HEADER =
        "sec-websocket-protocol";

    /**
     * Different lengths of WebSocket message payload. Message length is represented by what follows:
     * < 126 in the 2nd byte
     * If equal to PAYLOAD_LENGTH_SIZE2, then the next two bytes hold a unsigned 16bit value
     * If equal to PAYLOAD_LENGTH_SIZE8, then the next eight bytes hold a 64bit value.
     */
    public static final byte PAYLOAD_LENGTH_SIZE8 = 127;
    /**
     * The 7-bit length values 126 and 127 are reserved as these markers, so an inline length is at
     * most 125.
     */
    public static final byte PAYLOAD_LENGTH_SIZE2 = 126;

    /**
     * Define the types of opcode.
     */
    public static final byte CLOSE_OPCODE = 8;
    public static final byte PING_OPCODE = 9;
    public static final byte PONG_OPCODE = 10;
    public static final byte CONTINUATION_OPCODE = 0;
    public static final byte TEXT_FRAME_OPCODE = 1;
    public static final byte BINARY_FRAME_OPCODE = 2;

    public static final byte FIN_FLAG = (byte) 0x80;
    /**
     * A final, unfragmented binary frame header byte.
     */
    public static final byte BINARY_FRAME_PREFIX = FIN_FLAG | BINARY_FRAME_OPCODE;

    /**
     * Compute how many bytes it will take to serialise the payload with the
     * length of the websocket frame.
     *
     * @param payloadSize the size of the payload message
     * @return num bytes needed for encoding
     */
    public static int wsFrameLength(int payloadSize) {
        // Frame size with an unmasked header: e.g. 125 gives 127, 126 gives 130, 65536 gives
        // 65546. The thresholds must match writeWSFrameLength, so buffers sized here fit what it
        // writes.
        if (payloadSize < PAYLOAD_LENGTH_SIZE2) {
            return payloadSize + 2;
        }
        else if (payloadSize < 65536) {
            return payloadSize + 4;
        }
        else {
            return payloadSize + 10;
        }
    }

    /**
     * Write a WebSocket frame length to the buffer.
     * @param buffer to write to
     * @param length of the frame in bytes
     */
    public static void writeWSFrameLength(ByteBuffer buffer, int length) {
        // Writes the length field only, with no mask bit; the frame's first byte is written by the
        // caller.
        if (length < PAYLOAD_LENGTH_SIZE2) {
            buffer.put((byte) length);
        }
        else if (length < 65536) {
            buffer.put(PAYLOAD_LENGTH_SIZE2);
            // For 32768 to 65535 the short cast is negative, but the two bytes written still hold
            // the unsigned length.
            buffer.putShort((short) length);
        }
        else {
            buffer.put(PAYLOAD_LENGTH_SIZE8);
            // length is an int of at least 65536 here, so the 8-byte field is never negative.
            buffer.putLong(length);
        }
    }
}
