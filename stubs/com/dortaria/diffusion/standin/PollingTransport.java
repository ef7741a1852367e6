// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: the HTTP long-polling transport: the polling handshake (m:0), poll requests (m:1) that
// return the queued messages, and send requests (m:2) that carry the client's messages.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.TransportType;
import com.dortaria.diffusion.clients.token.impl.SessionTokenImpl;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP long polling. Every request is a {@code POST} to the session path with an {@code m} header:
 * <ul>
 * <li>{@code m:0} opens a session with the same parameters as a WebSocket connection (as headers);
 * the response body is the connection response.</li>
 * <li>{@code m:1, c:<token>} polls: the response is held until messages are queued for the session
 * (or a timeout passes) and its body holds them, each as {@code int32 length, type byte, body}
 * ({@link Message#writeWithPollingHeader}).</li>
 * <li>{@code m:2, c:<token>} sends: the body holds the client's messages in the same framing; the
 * response is empty.</li>
 * </ul>
 * A session ends on a CLOSE or ABORT message from the client, or after an abort has been delivered.
 * Its connection is lost when the client closes the connection it polls on, when the server finds
 * it broken or when no poll has arrived for {@link #IDLE_LIMIT_MILLIS}; a reconnection ({@code m:0}
 * with {@code c, cs, ss}) makes the connection it arrives on the one polled.
 */
final class PollingTransport {

    private static final Logger LOG = LoggerFactory.getLogger(PollingTransport.class);

    private static final long POLL_TIMEOUT_MILLIS = 20_000;
    private static final long IDLE_LIMIT_MILLIS = 30_000;
    private static final String HEADERS =
        "Content-Type:application/octet-stream\r\n" +
        "Cache-Control:no-store, no-cache\r\n" +
        "Connection:keep-alive\r\n";

    private final StandInServer server;
    private final Socket socket;
    /** The session whose handshake this connection carried, and the number of the connection. */
    private volatile StandInSession polledSession;
    private volatile int polledConnection;

    /** Per-session polling state. */
    private static final class PollState {
        private final AtomicInteger pollsInProgress = new AtomicInteger();
        private final Object sendLock = new Object();
        private volatile long lastActivity = System.currentTimeMillis();
        /** The connection that serves the session, and the sockets its requests came on. */
        private volatile int connection;
        private volatile Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    }

    PollingTransport(StandInServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    /**
     * Handles one request.
     *
     * @return true to keep the connection for more requests
     */
    boolean handle(HttpRequest request, InputStream in, OutputStream out) throws IOException {
        switch (request.header("m").trim()) {
        case "0":
            return connect(request, out);
        case "1":
            return poll(request, out);
        case "2":
            return send(request, in, out);
        default:
            HttpRequest.writeResponse(out, "400 Bad Request", "Connection:close\r\n", new byte[0]);
            return false;
        }
    }

    private boolean connect(HttpRequest request, OutputStream out) throws IOException {
        final StandInServer.Handshake handshake =
            server.connect(request::parameter, TransportType.HTTP_LONG_POLL, socket.getInetAddress());
        final StandInSession session = handshake.session;
        if (session == null) {
            HttpRequest.writeResponse(out, "200 OK", HEADERS, handshake.response);
            return false;
        }
        final PollState state = session.attachment(PollState.class, s -> new PollState());
        final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
        sockets.add(socket);
        state.sockets = sockets;
        state.lastActivity = System.currentTimeMillis();
        final ScheduledFuture<?> watchdog = server.getScheduler().scheduleWithFixedDelay(() -> {
            if (state.pollsInProgress.get() == 0 &&
                System.currentTimeMillis() - state.lastActivity > IDLE_LIMIT_MILLIS) {
                LOG.debug("{} stopped polling", session);
                session.connectionLost(state.connection);
            }
        }, 1, 1, TimeUnit.SECONDS);
        state.connection = session.connected(() -> {
            watchdog.cancel(false);
            sockets.forEach(IOUtils::closeQuietly);
        });
        polledSession = session;
        polledConnection = state.connection;
        // the connection serves the session from before the response, so that its loss counts
        HttpRequest.writeResponse(out, "200 OK", HEADERS, handshake.response);
        if (!handshake.reconnected) {
            server.sessionOpened(session);
        }
        return true;
    }

    private StandInSession session(HttpRequest request) {
        final String token = request.header("c");
        return token == null ? null : server.getSessionByToken(SessionTokenImpl.fromExternalString(token.trim()));
    }

    private boolean poll(HttpRequest request, OutputStream out) throws IOException {
        final StandInSession session = session(request);
        if (session == null) {
            // the session has gone: tell the client as a server close would
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            AbortNotificationMessage.INSTANCE.writeWithPollingHeader(body, new ConnectionInfo(
                InternalConnectionType.HTTP_JAVA_CLIENT,
                ConnectionCapabilities.NO_CAPABILITIES,
                ProtocolVersion.CURRENT_VERSION,
                0));
            HttpRequest.writeResponse(out, "200 OK", HEADERS, body.toByteArray());
            return true;
        }
        // The response is written by another thread when messages are queued, so that this
        // connection's thread goes on reading and sees at once if the client closes it.
        final PollState state = session.attachment(PollState.class, s -> new PollState());
        final int connection = state.connection;
        state.pollsInProgress.incrementAndGet();
        final Thread poller = new Thread(() -> {
            try {
                answerPoll(session, connection, out);
            }
            finally {
                state.lastActivity = System.currentTimeMillis();
                state.pollsInProgress.decrementAndGet();
            }
        }, "stand-in-poll-" + session.getSessionId());
        poller.setDaemon(true);
        poller.start();
        return true;
    }

    private void answerPoll(StandInSession session, int connection, OutputStream out) {
        try {
            final List<Message> messages = new ArrayList<>();
            final Message first = session.takeOutbound(connection, POLL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            if (first != null && first != StandInSession.CLOSED_MARKER) {
                messages.add(first);
                messages.addAll(session.drainOutbound(connection));
            }
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            boolean aborted = false;
            for (Message message : messages) {
                if (message == StandInSession.CLOSED_MARKER) {
                    break;
                }
                message.writeWithPollingHeader(body, session.getConnectionInfo());
                LOG.debug("{} <- {}", session, message);
                if (message == AbortNotificationMessage.INSTANCE) {
                    aborted = true;
                    break;
                }
            }
            HttpRequest.writeResponse(out, "200 OK", HEADERS, body.toByteArray());
            if (aborted) {
                session.close();
            }
        }
        catch (IOException e) {
            LOG.debug("{} poll response failed: {}", session, e.toString());
            session.connectionLost(connection);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Called when this connection has ended. If the session still polls on it, its connection is
     * lost, as at the end of a WebSocket stream; a client that closes the session sends CLOSE first.
     */
    void connectionEnded() {
        final StandInSession session = polledSession;
        if (session != null && session.isConnectedBy(polledConnection)) {
            LOG.debug("{} poll connection closed", session);
            session.connectionLost(polledConnection);
        }
    }

    private boolean send(HttpRequest request, InputStream in, OutputStream out) throws IOException {
        final byte[] body = request.readBody(in);
        final StandInSession session = session(request);
        if (session != null) {
            final PollState state = session.attachment(PollState.class, s -> new PollState());
            state.lastActivity = System.currentTimeMillis();
            state.sockets.add(socket);
            final boolean lengthFirst = session.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_12_VERSION);
            final ByteBuffer buffer = ByteBuffer.wrap(body);
            synchronized (state.sendLock) {
                while (buffer.remaining() >= 5) {
                    final int length;
                    final byte type;
                    if (lengthFirst) {
                        length = buffer.getInt();
                        type = buffer.get();
                    }
                    else {
                        type = buffer.get();
                        length = buffer.getInt();
                    }
                    final ByteBuffer message = buffer.slice();
                    message.limit(length);
                    buffer.position(buffer.position() + length);
                    try {
                        session.receive(type, message);
                    }
                    catch (ParseMessageException e) {
                        LOG.warn("Bad message from {}", session, e);
                        session.close();
                        break;
                    }
                }
            }
        }
        HttpRequest.writeResponse(out, "200 OK", HEADERS, new byte[0]);
        return true;
    }
}
