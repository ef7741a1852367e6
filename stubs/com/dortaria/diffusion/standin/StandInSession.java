// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: one connected client session: its identity, properties, outbound message queue, requests
// that the server sends to the client, per-feature state, abort and close.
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
import java.util.ArrayList;
import java.util.Collections;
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
     * @return the server
     */
    public StandInServer getServer() {
        return server;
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
     * is lost, and after an abort has been delivered.
     */
    public void close() {
        if (closed.compareAndSet(false, true)) {
            LOG.debug("{} closed", this);
            server.sessionClosed(this);
            conversations.discardAll(new IOException("Session closed"));
            outbound.clear();
            outbound.add(CLOSED_MARKER);
            transportCloser.run();
        }
    }

    /**
     * Handles a message received from the client.
     *
     * @param typeAndEncoding the message's first byte
     * @param body the rest of the message; it must not be changed afterwards
     */
    void receive(byte typeAndEncoding, ByteBuffer body) throws ParseMessageException {
        final byte type = MessageEncoding.extractMessageType(typeAndEncoding);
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
            closeReason = CloseReason.CLOSED_BY_CLIENT;
            close();
            break;
        default:
            throw new ParseMessageException("Unexpected message type " + type + " from " + this);
        }
    }

    /**
     * Sets what closes the session's connection(s).
     */
    void setTransportCloser(Runnable closer) {
        transportCloser = closer;
        if (closed.get()) {
            closer.run();
        }
    }

    /**
     * Takes the next queued message, waiting at most the timeout.
     *
     * @return the message, {@link #CLOSED_MARKER} once the session has closed, or null on timeout
     */
    Message takeOutbound(long timeout, TimeUnit unit) throws InterruptedException {
        if (closed.get()) {
            return CLOSED_MARKER;
        }
        final Message message = outbound.poll(timeout, unit);
        outboundSizeListener.accept(outbound.size());
        return message;
    }

    /**
     * Takes the queued messages without waiting.
     */
    List<Message> drainOutbound() {
        if (closed.get()) {
            return Collections.emptyList();
        }
        final List<Message> messages = new ArrayList<>();
        outbound.drainTo(messages);
        outboundSizeListener.accept(outbound.size());
        return messages;
    }

    @Override
    public String toString() {
        return "StandInSession[" + sessionId + ", " + principal + ", " + connectionType.getHeaderValue() + "]";
    }
}
