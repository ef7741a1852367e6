// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: one connected client session: its identity, properties, outbound message queue, requests
// that the server sends to the client, per-feature state, lost connections, abort and close.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdGenerator;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.ConversationSetFactoryImpl;
import com.dortaria.diffusion.conversation.ResponseHandler;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.ControlMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.MessageTypes;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.IntConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A session of the stand-in server.
 * <p>
 * Everything the server sends to the client goes through {@link #send(Message)}, which queues the
 * message; the session's transport writes the queue in order. So a handler can send notifications
 * and then respond, and the client receives them in that order.
 */
public final class StandInSession implements Sender {

    private static final Logger LOG = LoggerFactory.getLogger(StandInSession.class);

    /** Wakes a transport waiting on the queue when the session closes. */
    static final Message CLOSED_MARKER = new ControlMessage() {
        @Override
        public byte getMessageType() {
            return MessageTypes.CLOSE;
        }
    };

    private final StandInServer server;
    private final InternalSessionId sessionId;
    private final SessionToken token;
    private final InternalConnectionType connectionType;
    private final ConnectionInfo connectionInfo;
    private final ConversationSet conversations =
        new ConversationSetFactoryImpl().create(new ConversationIdGenerator());
    private final BlockingQueue<Message> outbound = new LinkedBlockingQueue<>();
    private final Map<Object, Object> attachments = new ConcurrentHashMap<>();
    private final Map<String, String> properties = new ConcurrentHashMap<>();
    private final AtomicBoolean aborting = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();
    private volatile String principal;
    private volatile Runnable transportCloser = () -> { };
    private volatile IntConsumer outboundSizeListener = size -> { };
    private volatile CloseReason closeReason = CloseReason.CONNECTION_LOST;
    private final SessionRecovery recovery;

    StandInSession(
        StandInServer server,
        InternalSessionId sessionId,
        SessionToken token,
        String principal,
        InternalConnectionType connectionType,
        ConnectionInfo connectionInfo) {

        this.server = server;
        this.sessionId = sessionId;
        this.token = token;
        this.principal = principal;
        this.connectionType = connectionType;
        this.connectionInfo = connectionInfo;
        recovery = new SessionRecovery(outbound, connectionInfo.getClientProposedReconnectTime() > 0);
    }

    /**
     * @return the session id
     */
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    /**
     * @return the session token
     */
    public SessionToken getToken() {
        return token;
    }

    /**
     * @return the principal the session is authenticated as ("" for anonymous)
     */
    public String getPrincipal() {
        return principal;
    }

    /**
     * Changes the principal (and the {@code $Principal} property).
     *
     * @param newPrincipal the new principal
     */
    public void setPrincipal(String newPrincipal) {
        principal = newPrincipal;
        properties.put("$Principal", newPrincipal);
    }

    /**
     * @return the session properties, fixed ({@code $...}) and user; the map is live and mutable
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * @return the negotiated protocol version
     */
    public ProtocolVersion getProtocolVersion() {
        return connectionInfo.getProtocolVersion();
    }

    /**
     * @return the client type, from the connection type the client named
     */
    public ClientType getClientType() {
        return connectionType.getClientType();
    }

    /**
     * @return the connection type the client named
     */
    public InternalConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * @return the connection details used to write messages
     */
    public ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    /**
     * @return the conversations of requests that the server sent to this session
     */
    public ConversationSet getConversations() {
        return conversations;
    }

    /**
     * @return true once the session has ended
     */
    public boolean isClosed() {
        return closed.get();
    }

    /**
     * Returns the state a feature group keeps for this session, creating it on first use.
     *
     * @param key the key, normally the state's class
     * @param create creates the state
     * @return the state
     */
    @SuppressWarnings("unchecked")
    public <T> T attachment(Object key, Function<StandInSession, T> create) {
        return (T) attachments.computeIfAbsent(key, k -> create.apply(this));
    }

    /**
     * Returns the state a feature group keeps for this session, or null if it has none.
     *
     * @param key the key
     * @return the state or null
     */
    @SuppressWarnings("unchecked")
    public <T> T attachment(Object key) {
        return (T) attachments.get(key);
    }

    /**
     * Queues a message for the client. Messages sent after the session has closed or begun to
     * abort are dropped.
     */
    @Override
    public void send(Message message) {
        if (closed.get() || aborting.get()) {
            LOG.debug("{} dropped {}", this, message);
            return;
        }
        outbound.add(message);
        recovery.wake();
        outboundSizeListener.accept(outbound.size());
    }

    /**
     * Sets what is told the number of queued outbound messages each time a message is queued or
     * taken by the transport.
     *
     * @param listener the listener, called on the thread that changed the queue
     */
    public void setOutboundSizeListener(IntConsumer listener) {
        outboundSizeListener = listener;
    }

    /**
     * @return why the session closed: the reason given to {@link #abort(CloseReason)},
     *         CLOSED_BY_CLIENT, or CONNECTION_LOST
     */
    public CloseReason getCloseReason() {
        return closeReason;
    }

    /**
     * Closes the session from the server as {@link #abort()} does, for the given reason.
     *
     * @param reason the reason
     */
    public void abort(CloseReason reason) {
        closeReason = reason;
        abort();
    }

    /**
     * Sends a one-way request (conversation id 0), such as a subscription notification.
     *
     * @param service the service
     * @param request the request
     */
    public <C> void sendOneWay(ServiceDefinition<C, ?> service, C request) {
        final Pair<Serialiser<C>, ?> serialisers = serialisersFor(service);
        send(ServiceMessage.createRequest(
            service.getID(),
            ConversationId.ONEWAY_CID.getId(),
            serialisers.getFirst(),
            request));
    }

    /**
     * Sends a request that the client answers. The future completes with the response, or
     * exceptionally with the client's error (an {@code ErrorReasonException}) or when the session
     * closes first.
     *
     * @param service the service
     * @param request the request
     * @return the response
     */
    public <C, R> CompletableFuture<R> sendRequest(ServiceDefinition<C, R> service, C request) {
        final CompletableFuture<R> result = new CompletableFuture<>();
        final Pair<Serialiser<C>, Serialiser<R>> serialisers = serialisersFor(service);
        final ConversationId cid = conversations.newConversation(new ResponseHandler() {
            @Override
            public boolean onResponse(ConversationId id, Object response) {
                try {
                    result.complete(serialisers.getSecond().read((InputStream) response));
                }
                catch (IOException | RuntimeException e) {
                    result.completeExceptionally(e);
                }
                return true;
            }

            @Override
            public void onDiscard(ConversationId id, Throwable reason) {
                result.completeExceptionally(reason);
            }
        });
        send(ServiceMessage.createRequest(service.getID(), cid.getId(), serialisers.getFirst(), request));
        return result;
    }

    private <C, R> Pair<Serialiser<C>, Serialiser<R>> serialisersFor(ServiceDefinition<C, R> service) {
        final Pair<Serialiser<C>, Serialiser<R>> serialisers = service.serialisersFor(
            server.getSerialisationContext(),
            getClientType(),
            getProtocolVersion().asByte());
        if (serialisers == null) {
            throw new IllegalStateException(
                service.getName() + " is not supported by " + connectionType + " at " + getProtocolVersion());
        }
        return serialisers;
    }

    /**
     * Sends a topic value message.
     *
     * @param topicId the id the client knows the topic by
     * @param value the serialised value
     */
    public void sendTopicValue(int topicId, IBytes value) {
        send(new TopicValueMessage(topicId, value));
    }

    /**
     * Closes the session from the server: the client is sent an abort notification, then the
     * connection is closed.
     */
    public void abort() {
        if (!closed.get() && aborting.compareAndSet(false, true)) {
            LOG.debug("{} aborting", this);
            outbound.add(AbortNotificationMessage.INSTANCE);
            recovery.wake();
            if (!recovery.isConnected()) {
                // no connection to deliver it
                close();
                return;
            }
            try {
                // in case the transport cannot deliver it
                server.getScheduler().schedule(this::close, 5, TimeUnit.SECONDS);
            }
            catch (RejectedExecutionException e) {
                close();
            }
        }
    }

    /**
     * Ends the session: frees what the feature groups hold for it, fails the server's pending
     * requests to it and closes its connection. Called when the client closes, when the connection
     * is lost (once the reconnection timeout has passed, if the client asked for reconnection),
     * and after an abort has been delivered.
     */
    public void close() {
        if (closed.compareAndSet(false, true)) {
            LOG.debug("{} closed", this);
            server.sessionClosed(this);
            conversations.discardAll(new IOException("Session closed"));
            outbound.clear();
            outbound.add(CLOSED_MARKER);
            recovery.wake();
            transportCloser.run();
        }
    }

    /**
     * Closes the session's connection without closing the session, as a network failure would.
     * A client that asked for reconnection then reconnects to the session.
     */
    public void dropConnection() {
        connectionLost(recovery.currentConnection());
    }

    /**
     * Called by a transport when a connection of the session has been lost (not closed by the
     * client). If the client asked for reconnection, the session is kept for the reconnection
     * timeout it asked for, and messages sent meanwhile are queued; otherwise it closes.
     *
     * @param connection the number {@link #connected} gave the connection
     */
    void connectionLost(int connection) {
        if (closed.get() || !recovery.lost(connection)) {
            return;
        }
        final int timeout = connectionInfo.getClientProposedReconnectTime();
        if (timeout <= 0 || aborting.get()) {
            close();
            return;
        }
        LOG.debug("{} lost its connection, kept for {} ms", this, timeout);
        transportCloser.run();
        server.connectionLost(this);
        try {
            recovery.awaitReconnection(server.getScheduler().schedule(() -> {
                if (recovery.expire()) {
                    LOG.debug("{} was not reconnected", this);
                    close();
                }
            }, timeout, TimeUnit.MILLISECONDS));
        }
        catch (RejectedExecutionException e) {
            close();
        }
    }

    /**
     * Handles a reconnection request. The connection that served the session, if the server has
     * not yet seen it lost, is dropped. On success the next connection first sends again what the
     * client has not received; if messages are lost either way, the session closes.
     *
     * @param clientAvailableSequence the oldest of its messages that the client can send again
     * @param serverSequence the number of messages the client has received
     * @return the number of messages received from the client, or
     *         {@link SessionRecovery#UNKNOWN_SESSION} or {@link SessionRecovery#MESSAGES_LOST}
     */
    int reconnect(int clientAvailableSequence, int serverSequence) {
        connectionLost(recovery.currentConnection());
        if (closed.get()) {
            return SessionRecovery.UNKNOWN_SESSION;
        }
        final int result = recovery.reconnect(clientAvailableSequence, serverSequence);
        if (result == SessionRecovery.MESSAGES_LOST) {
            LOG.debug("{} cannot recover the lost messages", this);
            close();
        }
        return result;
    }

    /**
     * Handles a message received from the client.
     *
     * @param typeAndEncoding the message's first byte
     * @param body the rest of the message; it must not be changed afterwards
     */
    void receive(byte typeAndEncoding, ByteBuffer body) throws ParseMessageException {
        final byte type = MessageEncoding.extractMessageType(typeAndEncoding);
        recovery.received();
        switch (type) {
        case MessageTypes.SERVICE_REQUEST:
            server.getDispatcher().handle(this, ServiceMessage.parseServiceRequest(body));
            break;
        case MessageTypes.PROTOCOL_9_SERVICE_RESPONSE:
            server.getDispatcher().handle(this, ServiceMessage.parseProtocol9ServiceResponse(body));
            break;
        case MessageTypes.PROTOCOL_9_SERVICE_ERROR:
            server.getDispatcher().handle(this, ServiceMessage.parseProtocol9ServiceError(body));
            break;
        case MessageTypes.SERVICE_RESPONSE:
            server.getDispatcher().handle(this, ServiceMessage.parseServiceResponse(body));
            break;
        case MessageTypes.SERVICE_ERROR:
            server.getDispatcher().handle(this, ServiceMessage.parseServiceError(body));
            break;
        case MessageTypes.CLOSE:
        case MessageTypes.ABORT:
            LOG.debug("{} closed by the client", this);
            closeByClient();
            break;
        default:
            throw new ParseMessageException("Unexpected message type " + type + " from " + this);
        }
    }

    /**
     * Ends the session because the client closed it (a close message, or the client closing its
     * connection): reported as CLOSED_BY_CLIENT unless the server was already closing it.
     */
    void closeByClient() {
        if (!closed.get() && !aborting.get()) {
            closeReason = CloseReason.CLOSED_BY_CLIENT;
        }
        close();
    }

    /**
     * Called by a transport when a connection starts to serve the session (before its connection
     * response is written, so that its loss counts). The connection before, if any, serves it no
     * longer.
     *
     * @param closer closes the connection
     * @return the number of the connection, for {@link #takeOutbound}, {@link #drainOutbound} and
     *         {@link #connectionLost}
     */
    int connected(Runnable closer) {
        transportCloser = closer;
        final int connection = recovery.connected();
        if (closed.get()) {
            closer.run();
        }
        return connection;
    }

    /**
     * @return true if the connection of that number serves the session
     */
    boolean isConnectedBy(int connection) {
        return recovery.currentConnection() == connection;
    }

    /**
     * Takes the next queued message for a connection, waiting at most the timeout.
     *
     * @return the message, {@link #CLOSED_MARKER} once the session has closed or the connection
     *         no longer serves it, or null on timeout
     */
    Message takeOutbound(int connection, long timeout, TimeUnit unit) throws InterruptedException {
        final Message message = recovery.take(connection, this, unit.toNanos(timeout));
        outboundSizeListener.accept(outbound.size());
        return message;
    }

    /**
     * Takes the queued messages for a connection without waiting.
     */
    List<Message> drainOutbound(int connection) {
        final List<Message> messages = recovery.drain(connection, this);
        outboundSizeListener.accept(outbound.size());
        return messages;
    }

    @Override
    public String toString() {
        return "StandInSession[" + sessionId + ", " + principal + ", " + connectionType.getHeaderValue() + "]";
    }
}
