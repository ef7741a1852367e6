/*
 * Opens a client session over an outbound message channel and routes what arrives on it: topic
 * values and deltas go to topic routing, service messages go to a service adapter, and abort
 * notifications abort the connection. connect must complete before send can deliver anything,
 * because send silently drops messages while the connection is null. When the connection is lost,
 * the session moves to RECOVERING_RECONNECT, schedules a timeout on the background pool and hands
 * a fresh attempt object to the reconnection strategy. A successful attempt restores
 * CONNECTED_ACTIVE and cancels the timeout. Failures either retry through onLost or close the
 * session as CLOSED_FAILED. Side effects throughout only run when setState returns true, so each
 * transition's work is done once.
 */
package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.session.AbstractInternalSession;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionConversationSetFactory;
import com.dortaria.diffusion.client.session.ServerInitializingException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.Session.State;
import com.dortaria.diffusion.client.session.SessionEstablishmentTransientException;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.comms.connection.CascadeEventListener;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.OutboundConnection;
import com.dortaria.diffusion.comms.connection.OutboundConnectionCallbacks;
import com.dortaria.diffusion.comms.connection.OutboundConnectionFactory;
import com.dortaria.diffusion.comms.connection.OutboundConnectionMessageHandler;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitor;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.flowcontrol.ConversationSetFlowMeasurement;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageTypes;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.v4.SessionDisconnectedException;
import com.dortaria.diffusion.v4.adapters.InboundServiceContext;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedChannelException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * The core {@link InternalSession} implementation for the V4 client.
 */
@ThreadSafe
final class V4InternalSession extends AbstractInternalSession {
    private static final Logger LOG = I18nLogger.getLogger(V4InternalSession.class);

    /**
     * Used only by connect, to open the message channel to the servers in serverDetails.
     */
    private final OutboundConnectionFactory connectionFactory;
    /**
     * Built over this session and its send method, so every service reference it hands out writes
     * through whichever connection is current when the request is sent.
     */
    private final ServiceLocator commandServiceLocator;
    /**
     * Shared by the connection created in connect, by messageFromServer, and by reconnection with
     * message loss, which tells it every subscription is gone.
     */
    private final TopicRouting topicRouting;
    private final CascadeEventListener cascadeEventListener;

    // Service related.
    private volatile ConnectionResponse connectionResponse = null;
    /**
     * Dispatches inbound service messages using the registry, the definitions and the stateless
     * V4ClientInboundServiceContext.
     */
    private final ServiceAdapter<InternalSession> serviceAdapter;

    // Connection related.
    private final OutboundQueueConfiguration queueConfiguration;
    /**
     * Null until createConnection returns in connect. It is volatile because send, the callbacks
     * and the close listener read it from other threads.
     */
    private volatile OutboundConnection connection;
    private final List<ServerDetails> serverDetails;
    /**
     * Invoked on a background thread each time onLost runs, with a new
     * ReconnectionAttemptImplementation.
     */
    private final ReconnectionStrategy reconnectionStrategy;
    private final CommonThreadPools threadPools;
    /**
     * Milliseconds, as scheduled in onLost, and also sent to the server in the ConnectionRequest.
     * Zero or less disables reconnection.
     */
    private final int reconnectionTimeout;
    /**
     * Told of each new connection, each system ping, and each loss or close of the connection.
     */
    private final SessionActivityMonitor sessionActivityMonitor;
    /**
     * Passed to createConnection together with the queue configuration.
     */
    private final int recoveryBufferSize;

    /**
     * Constructs a V4InternalSession.
     */
    V4InternalSession(
        OutboundConnectionFactory connectionFactory,
        CommonThreadPools threadPools,
        SerialisationContext serialisers,
        SessionConversationSetFactory conversationSetFactory,
        ConversationSet conversations,
        ConversationSetFlowMeasurement conversationFlowMeasurement,
        MutableServiceRegistry serviceRegistry,
        ServiceDefinitionRegistry serviceDefinitions,
        OutboundQueueConfiguration queueConfiguration,
        List<ServerDetails> serverDetails,
        ReconnectionStrategy reconnectionStrategy,
        int reconnectionTimeout,
        int recoveryBufferSize,
        SessionActivityMonitor sessionActivityMonitor,
        TopicRouting topicRouting,
        CascadeEventListener cascadeEventListener) {
        super(
            conversationSetFactory,
            conversations,
            conversationFlowMeasurement);

        this.connectionFactory = connectionFactory;
        this.threadPools = threadPools;
        this.queueConfiguration = queueConfiguration;
        this.serverDetails = serverDetails;
        this.reconnectionStrategy = reconnectionStrategy;
        this.reconnectionTimeout = reconnectionTimeout;
        this.recoveryBufferSize = recoveryBufferSize;
        this.sessionActivityMonitor = sessionActivityMonitor;
        this.topicRouting = topicRouting;
        this.cascadeEventListener = cascadeEventListener;

        final V4ClientInboundServiceContext context = new V4ClientInboundServiceContext();
        serviceAdapter = new ServiceAdapter<>(serviceRegistry, serviceDefinitions, serialisers, context);
        // Passing this::send rather than the connection lets the locator keep working across
        // reconnections without being rebuilt.
        commandServiceLocator = new V4ServiceLocator(this, serialisers, this::send);
    }

    @Override
    public void connect(ProtocolVersion requestedProtocol, InternalConnectionType connectionType,
                        String principal, Credentials credentials, Map<String, String> properties, String instanceId) {
        LOG.trace("connecting {}", this);
        // Every request advertises UNIFIED_ALL_CAPABILITIES and carries the reconnection timeout
        // along with the caller's identity and properties.
        ConnectionRequest connectionRequest = new ConnectionRequest(
            requestedProtocol,
            connectionType,
            ConnectionCapabilities.UNIFIED_ALL_CAPABILITIES,
            principal,
            credentials,
            properties,
            reconnectionTimeout,
            instanceId);

        OutboundConnectionFactory.PendingConnection pendingConnection;
        try {
            pendingConnection =
                connectionFactory.connectMessageChannel(serverDetails, connectionRequest, cascadeEventListener);

            // Set principal on the session immediately
            setPrincipal(principal);

            // Once connection is set the session is usable, provided the state is ok.
            connectionResponse = pendingConnection.getResponse();
            // From here the connection may deliver messages to MessageHandlerImpl and loss or
            // close events to ConnectionCallbacksImpl. The response was stored first so that
            // session id and protocol version are readable by then.
            connection =
                pendingConnection.createConnection(
                    queueConfiguration,
                    recoveryBufferSize,
                    new ConnectionCallbacksImpl(),
                    new MessageHandlerImpl(),
                    topicRouting);
        }
        catch (SessionException e) {
            // A SessionException is rethrown unchanged once the state is CLOSED_FAILED, so callers
            // see the server's own rejection.
            connectionFailed(e);
            throw e;
        }
        catch (IOException e) {
            // I/O failures are marked CLOSED_FAILED and rethrown wrapped as
            // SessionEstablishmentTransientException.
            connectionFailed(e);
            throw new SessionEstablishmentTransientException(e);
        }
        // Reached only when the connection was created, so the monitor never sees a half-built
        // connection.
        sessionActivityMonitor.onNewConnection(connection);
        // Closes the connection when the client closes the session, then removes itself so it acts
        // at most once.
        addListener(new InternalSessionListener() {
            @Override
            public void onSessionEvent(InternalSession session, State oldState, State newState) {
                if (newState == State.CLOSED_BY_CLIENT) {
                    connection.close();
                    removeListener(this);
                }
            }
        });
        // Set last, after the close listener is registered, so a client close after activation
        // always reaches the connection.
        setState(State.CONNECTED_ACTIVE);
    }

    private void connectionFailed(Exception e) {
        LOG.debug("Failed to start session {}", this, e);
        setState(State.CLOSED_FAILED);
    }

    /**
     * Deltas are passed with the shared body buffer; full values are passed with getBody.
     */
    private void messageFromServer(ClientTopicMessage message) {
        final byte messageType = message.getMessageType();
        final int topicId = message.getTopicId();
        if (messageType == MessageTypes.TOPIC_DELTA) {
            topicRouting.notifyDelta(
                this,
                topicId,
                message.getBodyShared());
        }
        else {
            // Assertions may be disabled, in which case any type other than TOPIC_DELTA is delivered
            // as a full value.
            assert (messageType == MessageTypes.TOPIC_VALUE) : messageType;
            topicRouting.notifyValue(
                this,
                topicId,
                message.getBody());
        }
    }

    /**
     * @return the session connection
     */
    OutboundConnection getConnection() {
        // Null before connect has created the connection.
        return connection;
    }

    @Override
    public ServiceLocator getServiceLocator() {
        return commandServiceLocator;
    }

    // -----------------------------
    // Session activity monitoring
    // -----------------------------

    @Override
    public void onSystemPing() {
        sessionActivityMonitor.onSystemPing();
    }

    // -----------------------------
    // Session Identification
    // -----------------------------

    @Override
    public InternalSessionId getSessionId() {
        // Returns null until connect has stored the server's response; getProtocolVersion below
        // behaves the same way.
        return connectionResponse != null ? connectionResponse.getSessionId() : null;
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return connectionResponse != null ? connectionResponse.getProtocolVersion() : null;
    }

    /**
     * @return a String description of this item, including its state
     */
    @Override
    public String toString() {
        return String.format("V4InternalSession [%s, %s]", getState(), connection);
    }

    /**
     * Created once per connect. Its monitor guards scheduledReconnectTimeout between onLost, which
     * sets it, and a successful attempt, which cancels it.
     */
    private final class ConnectionCallbacksImpl implements OutboundConnectionCallbacks {

        @GuardedBy("this")
        private ScheduledFuture<?> scheduledReconnectTimeout;

        @Override
        public void onLost() {
            // The lock covers the state change and the timeout scheduling together. The strategy
            // is dispatched outside the lock.
            synchronized (this) {
                sessionActivityMonitor.onConnectionClosed();

                // setState is only tried when reconnection is disabled. With reconnectionTimeout 0
                // the session goes to CLOSED_FAILED and returns without running the strategy. If
                // that transition fails, the method falls through.
                if (reconnectionTimeout <= 0 && setState(Session.State.CLOSED_FAILED)) {
                    LOG.info("RECONNECT_DISABLED", connection);
                    // No point trying to reconnect
                    return;
                }

                // With reconnectionTimeout 5000, onReconnectTimeout fires 5000 ms later unless a
                // successful attempt cancels it first. If the transition is refused, no timeout is
                // scheduled.
                if (setState(Session.State.RECOVERING_RECONNECT)) {
                    LOG.trace("{}: scheduling timeout", V4InternalSession.this);
                    scheduledReconnectTimeout =
                        threadPools.getBackgroundThreadPool().schedule(this::onReconnectTimeout, reconnectionTimeout,
                            TimeUnit.MILLISECONDS);
                }
            }

            // Runs on every call, including the repeat call after a transient failure. Each run
            // gets a new attempt object; start aborts unless the state is still
            // RECOVERING_RECONNECT.
            threadPools.getBackgroundThreadPool()
                .execute(() -> reconnectionStrategy
                    .performReconnection(new ReconnectionAttemptImplementation()));
        }

        /**
         * Closes the connection only when the move to CLOSED_FAILED succeeds, so a session that
         * has already reconnected or closed is left alone.
         */
        private void onReconnectTimeout() {
            if (setState(State.CLOSED_FAILED)) {
                LOG.info("RECONNECT_TIMEOUT_REACHED", connection);
                connection.close();
            }
        }

        /**
         * No reconnection here. The error handler receives a supplier of the MESSAGE_TOO_LARGE
         * name, but only if this call made the failed transition.
         */
        @Override
        public void onMaximumMessageSizeExceeded() {
            sessionActivityMonitor.onConnectionClosed();

            if (setState(Session.State.CLOSED_FAILED)) {
                getErrorHandler().notifyError(MessageChannelClosedReason.MESSAGE_TOO_LARGE::name);
            }
        }

        /**
         * A server-side close ends the session as CLOSED_BY_SERVER, with no reconnection.
         */
        @Override
        public void onClosed() {
            sessionActivityMonitor.onConnectionClosed();

            if (setState(Session.State.CLOSED_BY_SERVER)) {
                LOG.debug("{}: serverDisconnected", V4InternalSession.this);
            }
        }

        /**
         * Handed to the strategy once per onLost. The strategy either calls start to try the
         * reconnect or abort to give up.
         */
        private final class ReconnectionAttemptImplementation implements ReconnectionStrategy.ReconnectionAttempt {

            @Override
            public void start() {
                // Checked before reconnecting: if the timeout or a client close has already moved
                // the state on, the attempt aborts.
                if (getState() == Session.State.RECOVERING_RECONNECT) {
                    LOG.debug("{}: attempting reconnect", V4InternalSession.this);

                    try {
                        // Passes onReconnection to handle the server's reconnection response.
                        connection.reconnect(this::onReconnection);

                        // Locks the same monitor as onLost, so the future assigned there is
                        // visible here before it is cancelled.
                        synchronized (ConnectionCallbacksImpl.this) {
                            // Once connection is set the session is usable,
                            // provided the state is ok.
                            sessionActivityMonitor.onNewConnection(connection);
                            if (setState(State.CONNECTED_ACTIVE)) {
                                LOG.trace("{}: clearing timeout", V4InternalSession.this);
                                // Interrupting cancel stops the pending timeout, so it cannot
                                // close the connection after recovery.
                                scheduledReconnectTimeout.cancel(true);
                                scheduledReconnectTimeout = null;
                            }
                        }
                    }
                    catch (IOException | SessionEstablishmentTransientException ex) {
                        // A transient failure is logged and treated as a fresh loss. onLost then
                        // re-runs the strategy while the original timeout keeps counting.
                        logTransientException(ex);
                        onLost();
                    }
                    catch (SessionException ex) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn(
                                "RECONNECT_REJECTED_BY_SERVER",
                                connection,
                                ex.getLocalizedMessage());
                        }
                        // A server rejection is final: abort closes the session as CLOSED_FAILED.
                        abort();
                    }
                }
                else {
                    abort();
                }
            }

            private void logTransientException(Exception ex) {
                if (LOG.isWarnEnabled()) {
                    // Don't log the stack trace for errors we might expect to see
                    if (isStackTraceSuppressed(ex.getCause()) || isStackTraceSuppressed(ex)) {
                        LOG.warn(
                            "RECONNECT_FAILED",
                            connection,
                            ex.getLocalizedMessage());
                    }
                    else {
                        LOG.warn(
                            "RECONNECT_FAILED",
                            connection,
                            ex.getLocalizedMessage(),
                            ex);
                    }
                }
            }

            private boolean isStackTraceSuppressed(Throwable ex) {
                return ex instanceof ServerInitializingException
                    || ex instanceof ConnectException
                    || ex instanceof SocketTimeoutException
                    || ex instanceof ClosedChannelException
                    || ex instanceof EOFException;
            }

            private void onReconnection(ConnectionResponse reconnectionResponse) {
                // After message loss, the conversation set is replaced with a
                // SessionDisconnectedException as the reason, and topic routing drops every
                // subscription. Other response codes need no action here.
                if (reconnectionResponse.getCode() == ResponseCode.RECONNECTED_WITH_MESSAGE_LOSS) {
                    // Track the disconnection from the service perspective.
                    replaceConversationSet(new SessionDisconnectedException());
                    topicRouting.notifyUnsubscriptionOfAllTopics();
                }
            }

            @Override
            public void abort() {
                // Sets CLOSED_FAILED whatever the result of the transition, then closes the
                // connection.
                setState(State.CLOSED_FAILED);
                connection.close();
            }
        }
    }

    /**
     * Receives every inbound message and dispatches it by runtime type.
     */
    final class MessageHandlerImpl implements OutboundConnectionMessageHandler {
        @Override
        public void handleMessage(Message message, OutboundConnection connectedOutboundConnection)
            throws ParseMessageException {
            LOG.trace("{}: messageFromServer - {}", this, message);

            try {
                // Flow measurement is off for this thread while the message is dispatched. The
                // finally block turns it back on, even when ParseMessageException is thrown.
                ConversationSetFlowMeasurement.disableForThread();

                if (message instanceof ClientTopicMessage) {
                    messageFromServer((ClientTopicMessage) message);
                }
                else if (message instanceof ServiceMessage) {
                    handleServiceMessage((ServiceMessage) message);
                }
                else if (message instanceof AbortNotificationMessage) {
                    // The connection passed in is aborted, rather than the field, which may
                    // differ.
                    connectedOutboundConnection.abort();
                }
                else {
                    // Any other message type is reported as a parse failure to the connection.
                    throw new ParseMessageException("Unknown message type: " + message);
                }
            }
            finally {
                ConversationSetFlowMeasurement.enableForThread();
            }
        }
    }

    private void handleServiceMessage(ServiceMessage message) throws ParseMessageException {
        serviceAdapter.handleServiceMessage(this, this::send, message);
    }

    /**
     * Reads the volatile field once, so the null check and the send use the same connection.
     * Before connect, messages are dropped.
     */
    private void send(Message m) {
        final OutboundConnection c = connection;
        if (c != null) {
            c.sendMessage(m);
        }
    }

    /**
     * Holds no state. It reports the client type as JAVA and reads the protocol version and
     * conversations from the session passed in.
     */
    private static final class V4ClientInboundServiceContext implements InboundServiceContext<InternalSession> {
        @Override
        public ProtocolVersion getProtocolVersion(InternalSession session) {
            return session.getProtocolVersion();
        }

        @Override
        public ConversationSet getConversations(InternalSession session) {
            return session.getConversations();
        }

        @Override
        public ClientType getClientType(InternalSession session) {
            return ClientType.JAVA;
        }

        @Override
        public <C, R> void onRequest(
            int contextId,
            ReadSerialiser<C> commandSerialiser,
            ReadSerialiser<R> responseSerialiser,
            CommandService<C, R, ? super InternalSession> service,
            InternalSession session,
            IBytesInputStream requestBytes,
            CommandService.ServiceCallback<R> callback) throws IOException {
            // Deserialises the request with the command serialiser and hands it, with the
            // callback, to the service.
            service.onRequest(session, commandSerialiser.read(requestBytes), callback);
        }

        @Override
        public String toString() {
            return "Client service context";
        }
    }
}
