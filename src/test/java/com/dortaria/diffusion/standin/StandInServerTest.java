package com.dortaria.diffusion.standin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The stand-in server's wire behaviour, checked byte by byte with a raw socket.
 */
@Timeout(30)
class StandInServerTest {

    private static final String KEY = "dGhlIHNhbXBsZSBub25jZQ==";

    private StandInServer server;
    private int port;

    @BeforeEach
    void start() throws IOException {
        server = new StandInServer().principal("admin", "pw");
        port = server.start(0);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /** Sends an upgrade request, checks the 101 response and returns the first frame's payload. */
    private static byte[] upgrade(Socket socket, String query) throws Exception {
        final OutputStream out = socket.getOutputStream();
        out.write(("GET /diffusion?" + query + " HTTP/1.1\r\n" +
            "Host:127.0.0.1\r\n" +
            "Upgrade:WebSocket\r\n" +
            "Connection:Upgrade\r\n" +
            "Sec-WebSocket-Key:" + KEY + "\r\n" +
            "Sec-WebSocket-Version:13\r\n" +
            "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        final String head = readHead(in);
        assertTrue(head.startsWith("HTTP/1.1 101 Switching Protocols\r\n"), head);
        final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        final String accept = Base64.getEncoder().encodeToString(
            sha1.digest((KEY + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.US_ASCII)));
        assertTrue(head.contains("Sec-WebSocket-Accept:" + accept + "\r\n"), head);
        return readFrame(in);
    }

    private static String readHead(InputStream in) throws IOException {
        final ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            final int b = in.read();
            if (b < 0) {
                throw new IOException("EOF");
            }
            head.write(b);
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        assertEquals(0x82, in.readUnsignedByte());
        final int length = in.readUnsignedByte();
        assertTrue(length < 126);
        final byte[] payload = new byte[length];
        in.readFully(payload);
        return payload;
    }

    @Test
    void connectionResponse() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            final byte[] response = upgrade(socket, "ty=WJ&v=21&ca=10&r=0&username=admin&password=AQJwdw%3D%3D");
            assertEquals(55, response.length);
            assertEquals('#', response[0]);
            assertEquals(21, response[1]);
            assertEquals(100, response[2]);
            assertEquals(1, server.getSessions().size());
            final StandInSession session = server.getSessions().iterator().next();
            assertEquals("admin", session.getPrincipal());
            assertArrayEquals(
                session.getToken().toBytes().toByteArray(),
                Arrays.copyOfRange(response, 19, 43));
        }
    }

    @Test
    void olderVersionIsAccepted() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            final byte[] response = upgrade(socket, "ty=WJ&v=16&ca=0&r=0");
            // no maximum message size below version 17
            assertEquals(51, response.length);
            assertEquals(16, response[1]);
            assertEquals(100, response[2]);
        }
    }

    @Test
    void wrongPassword() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // "px"
            assertArrayEquals(
                new byte[] { '#', 21, 116 },
                upgrade(socket, "ty=WJ&v=21&ca=10&r=0&username=admin&password=AQJweA%3D%3D"));
        }
    }

    @Test
    void reconnectionIsRefused() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            assertArrayEquals(
                new byte[] { '#', 21, 117 },
                upgrade(socket, "ty=WJ&v=21&ca=10&c=ABCDEFGHIJKLMNOPQRSTUVWX&cs=0&ss=0"));
        }
    }

    @Test
    void maskedAndUnmaskedPings() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            upgrade(socket, "ty=WJ&v=21&ca=10&r=0");
            final OutputStream out = socket.getOutputStream();
            final DataInputStream in = new DataInputStream(socket.getInputStream());

            // USER_PING (56), cid 1, unmasked
            out.write(new byte[] { (byte) 0x82, 3, 0, 56, 1 });
            out.flush();
            assertArrayEquals(new byte[] { 6, 1 }, readFrame(in));

            // USER_PING, cid 2, masked
            final byte[] mask = { 0x11, 0x22, 0x33, 0x44 };
            final byte[] payload = { 0, 56, 2 };
            final byte[] frame = new byte[2 + 4 + payload.length];
            frame[0] = (byte) 0x82;
            frame[1] = (byte) (0x80 | payload.length);
            System.arraycopy(mask, 0, frame, 2, 4);
            for (int i = 0; i < payload.length; i++) {
                frame[6 + i] = (byte) (payload[i] ^ mask[i % 4]);
            }
            out.write(frame);
            out.flush();
            assertArrayEquals(new byte[] { 6, 2 }, readFrame(in));

            // an unknown service id gets an error (type 7) for the same cid
            out.write(new byte[] { (byte) 0x82, 4, 0, (byte) 0xE7, 0x07, 3 });
            out.flush();
            final byte[] error = readFrame(in);
            assertEquals(7, error[0]);
            assertEquals(3, error[1]);
        }
    }

    @Test
    void sessionProperties() {
        assertEquals(
            Map.of("a", "1", "b'", "x\"y"),
            StandInServer.parseProperties("{\"a\":\"1\",'b\\'':\"x\\\"y\"}"));
    }
}
