// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: the WebSocket transport: the upgrade response, the connection response frame, reading the
// client's frames (masked or not) with the library's frame parser, and writing message frames.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.api.internal.connection.TransportType;
import com.dortaria.diffusion.comms.websocket.WebSocketConstants;
import com.dortaria.diffusion.comms.websocket.WebSocketFrameDeserialiser;
import com.dortaria.diffusion.comms.websocket.WebSocketOutboundHandshake;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser.DeserialisationResult;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A WebSocket connection at {@code /diffusion}. The connection parameters come from the query string
 * (or headers of the same names). After {@code 101 Switching Protocols} the first binary frame holds
 * the connection response; then each frame carries one message, both ways. The client's frames may
 * be unmasked. A CLOSE or ABORT message or a close frame ends the session; the end of the stream is
 * a lost connection, after which the client may reconnect to the session.
 */
final class WebSocketTransport {

    private static final Logger LOG = LoggerFactory.getLogger(WebSocketTransport.class);

    private static final Object CLOSE_FRAME = new Object();

    private final StandInServer server;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final Object writeLock = new Object();

    WebSocketTransport(StandInServer server, Socket socket, InputStream in, OutputStream out) {
        this.server = server;
        this.socket = socket;
        this.in = in;
        this.out = out;
    }

    void run(HttpRequest request) throws IOException {
        final String key = request.header("Sec-WebSocket-Key");
        // Only the key is checked here, whereas RFC 6455 has a server refuse a handshake whose
        // Sec-WebSocket-Version it does not support.
        if (key == null) {
            HttpRequest.writeResponse(out, "400 Bad Request", "Connection:close\r\n", new byte[0]);
            return;
        }
        final StandInServer.Handshake handshake =
            server.connect(request::parameter, TransportType.WEBSOCKET, socket.getInetAddress());

        final String head = WebSocketConstants.WEB_SOCKET_HTTP_RESPONSE_V10 + "\r\n" +
            "Upgrade:websocket\r\n" +
            "Connection:Upgrade\r\n" +
            WebSocketConstants.WEBSOCKET_ACCEPT + ":" + WebSocketOutboundHandshake.expectedAccept(key.trim()) + "\r\n" +
            "\r\n";
        final StandInSession session = handshake.session;
        // the connection serves the session from before the response, so that its loss counts
        final int connection = session == null ? 0 : session.connected(() -> IOUtils.closeQuietly(socket));
        try {
            synchronized (writeLock) {
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                final ByteBuffer frame =
                    ByteBuffer.allocate(WebSocketConstants.wsFrameLength(handshake.response.length));
                frame.put(WebSocketConstants.BINARY_FRAME_PREFIX);
                WebSocketConstants.writeWSFrameLength(frame, handshake.response.length);
                frame.put(handshake.response);
                out.write(frame.array(), 0, frame.position());
                out.flush();
            }
        }
        catch (IOException e) {
            if (session != null) {
                session.connectionLost(connection);
            }
            throw e;
        }
        if (session == null) {
            return;
        }
        final Thread writer =
            new Thread(() -> writeLoop(session, connection), "stand-in-ws-writer-" + session.getSessionId());
        writer.setDaemon(true);
        writer.start();
        if (!handshake.reconnected) {
            server.sessionOpened(session);
        }
        try {
            readLoop(session);
        }
        catch (IOException e) {
            LOG.debug("{} connection ended: {}", session, e.toString());
        }
        finally {
            session.connectionLost(connection);
        }
    }

    private void readLoop(StandInSession session) throws IOException {
        final List<byte[]> received = new ArrayList<>();
        final WebSocketFrameDeserialiser parser = new WebSocketFrameDeserialiser(
            payload -> {
                final byte[] message = new byte[payload.remaining()];
                payload.get(message);
                received.add(message);
                return DeserialisationResult.SUCCESS;
            },
            Integer.MAX_VALUE,
            false);

        // in read mode at the top of the loop
        ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
        buffer.flip();
        while (!session.isClosed()) {
            if (buffer.hasRemaining()) {
                final Object result = parser.readFrame(buffer, code -> CLOSE_FRAME);
                for (byte[] message : received) {
                    receive(session, message);
                }
                received.clear();
                if (result == CLOSE_FRAME) {
                    writeCloseFrame();
                    session.closeByClient();
                    return;
                }
                if (result != DeserialisationResult.INSUFFICIENT_DATA) {
                    continue;
                }
                // the parser has compacted the partial frame to the start: write mode
            }
            else {
                buffer.clear();
            }
            if (!buffer.hasRemaining()) {
                final ByteBuffer larger = ByteBuffer.allocate(buffer.capacity() * 2);
                buffer.flip();
                larger.put(buffer);
                buffer = larger;
            }
            final int n = in.read(buffer.array(), buffer.position(), buffer.remaining());
            if (n < 0) {
                // a client that closes the session sends CLOSE first
                return;
            }
            buffer.position(buffer.position() + n);
            buffer.flip();
        }
    }

    private void receive(StandInSession session, byte[] message) throws IOException {
        if (message.length == 0) {
            return;
        }
        try {
            session.receive(message[0], ByteBuffer.wrap(message, 1, message.length - 1).slice());
        }
        catch (ParseMessageException e) {
            throw new IOException("Bad message from " + session, e);
        }
    }

    private void writeLoop(StandInSession session, int connection) {
        try {
            while (true) {
                final Message first = session.takeOutbound(connection, 1, TimeUnit.MINUTES);
                if (first == null) {
                    continue;
                }
                if (first == StandInSession.CLOSED_MARKER) {
                    return;
                }
                final List<Message> batch = new ArrayList<>();
                batch.add(first);
                batch.addAll(session.drainOutbound(connection));
                if (write(session, batch)) {
                    session.close();
                    return;
                }
            }
        }
        catch (IOException e) {
            LOG.debug("{} write failed: {}", session, e.toString());
            session.connectionLost(connection);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Writes the messages, one frame each, up to an abort or the close marker.
     *
     * @return true if the session must now close
     */
    private boolean write(StandInSession session, List<Message> messages) throws IOException {
        int size = 0;
        for (Message message : messages) {
            size += WebSocketConstants.wsFrameLength(message.size(session.getConnectionInfo()) + 1);
        }
        final ByteBuffer frames = ByteBuffer.allocate(size);
        boolean end = false;
        for (Message message : messages) {
            if (message == StandInSession.CLOSED_MARKER) {
                end = true;
                break;
            }
            final int length = message.size(session.getConnectionInfo()) + 1;
            frames.put(WebSocketConstants.BINARY_FRAME_PREFIX);
            WebSocketConstants.writeWSFrameLength(frames, length);
            message.write(frames, session.getConnectionInfo());
            LOG.debug("{} <- {}", session, message);
            if (message == AbortNotificationMessage.INSTANCE) {
                end = true;
                break;
            }
        }
        synchronized (writeLock) {
            out.write(frames.array(), 0, frames.position());
            out.flush();
        }
        return end;
    }

    private void writeCloseFrame() {
        try {
            synchronized (writeLock) {
                out.write(new byte[] { (byte) 0x88, 2, 0x03, (byte) 0xE8 });
                out.flush();
            }
        }
        catch (IOException e) {
            LOG.trace("Close frame not written", e);
        }
    }
}
