/*
 * Builds client connections to a server and keeps each one alive across lost transports.
 * connectMessageChannel runs the cascade driver's handshake on a network context from the pool and
 * returns a pending connection. That connection's createConnection builds a live connection whose
 * messages pass through a per-connection queue owned by a multiplexer client and out over the
 * current message channel. When a channel is lost, reconnect sends the session token and both
 * sequence counts, then either recovers unsent messages or resets the counts, and startChannel
 * wires the new channel in. close, abort and terminate share one atomic flag, so their shutdown
 * work runs at most once.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.flowcontrol.FlowControl;
import com.dortaria.diffusion.flowcontrol.FlowControlBuilder;
import com.dortaria.diffusion.flowcontrol.PendingOperations;
import com.dortaria.diffusion.flowcontrol.PendingOperationsImpl;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.messagequeue.ClientOutboundMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerSource;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerClientCallbacks;
import com.dortaria.diffusion.multiplexer.messageclient.MultiplexerFlowMeasurement;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link OutboundConnectionFactory}. A connection is established by a
 * {@link CascadeDriver}; its messages are queued for a multiplexer, which sends them on the
 * message channel of the transport that connected.
 */
@Immutable
public final class OutboundConnectionFactoryImpl implements OutboundConnectionFactory {
    private static final Logger LOG = LoggerFactory.getLogger(OutboundConnectionFactoryImpl.class);

    private final NetworkContextPool networkContexts;
    private final MultiplexerSource<Multiplexer> multiplexerSource;
    private final ClientOutboundMessageQueueFactory messageQueueFactory;
    private final FlowControlBuilder flowControlBuilder;
    private final ExecutionPool inboundThreadPool;
    /**
     * Used both for the first connection and for every reconnection, always with
     * maximumMessageSize as its size limit.
     */
    private final CascadeDriver cascadeDriver;
    /**
     * Passed both to the cascade driver and to each message channel factory, so it bounds messages
     * during the handshake and afterwards.
     */
    private final int maximumMessageSize;

    /**
     * Private; instances come only from createOutboundConnectionFactory, which passes its
     * arguments through unchanged.
     */
    private OutboundConnectionFactoryImpl(
        NetworkContextPool networkContexts,
        MultiplexerSource<Multiplexer> multiplexerSource,
        ClientOutboundMessageQueueFactory messageQueueFactory,
        FlowControlBuilder flowControlBuilder,
        ExecutionPool inboundThreadPool,
        CascadeDriver cascadeDriver,
        int maximumMessageSize) {
        this.networkContexts = networkContexts;
        this.multiplexerSource = multiplexerSource;
        this.messageQueueFactory = messageQueueFactory;
        this.flowControlBuilder = flowControlBuilder;
        this.inboundThreadPool = inboundThreadPool;
        this.cascadeDriver = cascadeDriver;
        this.maximumMessageSize = maximumMessageSize;
    }

    /**
     * Create a factory for outbound connections.
     *
     * @param networkContexts the network contexts for the channels
     * @param multiplexerSource the multiplexers that send the messages
     * @param messageQueueFactory the factory for the queues of messages to send
     * @param flowControlBuilder the flow control applied to senders, to which each connection adds
     *        the measurement of its queue
     * @param inboundThreadPool the pool that handles received data
     * @param cascadeDriver the driver that establishes the connections
     * @param maximumMessageSize the largest message accepted from the server
     * @return the factory
     */
    public static OutboundConnectionFactory createOutboundConnectionFactory(
        NetworkContextPool networkContexts,
        MultiplexerSource<Multiplexer> multiplexerSource,
        ClientOutboundMessageQueueFactory messageQueueFactory,
        FlowControlBuilder flowControlBuilder,
        ExecutionPool inboundThreadPool,
        CascadeDriver cascadeDriver,
        int maximumMessageSize) {

        return new OutboundConnectionFactoryImpl(
            networkContexts,
            multiplexerSource,
            messageQueueFactory,
            flowControlBuilder,
            inboundThreadPool,
            cascadeDriver,
            maximumMessageSize);
    }

    /**
     * Declares IOException because the cascade driver's connect can throw it; in that case no
     * pending connection is returned.
     */
    @Override
    public PendingConnection connectMessageChannel(
        List<ServerDetails> serverDetailsList,
        ConnectionRequest connectionRequest,
        CascadeEventListener cascadeEventListener) throws IOException {

        // The same context is kept in the pending connection, so the channel is later registered
        // on the selector and buffer pool it connected with.
        final NetworkContext networkContext = networkContexts.next();
        final CascadeResult result = cascadeDriver.connect(
            serverDetailsList,
            networkContext,
            connectionRequest,
            cascadeEventListener,
            maximumMessageSize);

        // The reconnection parameters keep the server list, listener, connection type and
        // capabilities for later reconnect calls, and the request's reconnection timeout becomes
        // the connection's reconnect period.
        return new PendingConnectionImpl(
            new ReconnectionParameters(
                serverDetailsList,
                cascadeEventListener,
                connectionRequest.getConnectionType(),
                connectionRequest.getCapabilities()),
            connectionRequest.getReconnectionTimeout(),
            networkContext,
            result);
    }

    /**
     * A connection that has completed the handshake and has no message channel yet.
     */
    private final class PendingConnectionImpl implements PendingConnection {
        private final ReconnectionParameters reconnectionParameters;
        private final int reconnectPeriod;
        private final NetworkContext networkContext;
        private final CascadeResult cascadeResult;

        PendingConnectionImpl(
            ReconnectionParameters reconnectionParameters,
            int reconnectPeriod,
            NetworkContext networkContext,
            CascadeResult cascadeResult) {
            this.reconnectionParameters = reconnectionParameters;
            this.reconnectPeriod = reconnectPeriod;
            this.networkContext = networkContext;
            this.cascadeResult = cascadeResult;
        }

        /**
         * The handshake response can be read before createConnection, so a caller can inspect it
         * before building a connection.
         */
        @Override
        public ConnectionResponse getResponse() {
            return cascadeResult.getConnectionResponse();
        }

        /**
         * @param recoveryBufferSize the number of sent messages kept for recovery after a
         *        reconnection
         * @param threadMonitor the key that selects the inbound thread for the received messages
         */
        @Override
        public OutboundConnection createConnection(
            OutboundQueueConfiguration configuration,
            int recoveryBufferSize,
            OutboundConnectionCallbacks callbacks,
            OutboundConnectionMessageHandler messageHandler,
            Object threadMonitor) {

            // The constructor creates the queue, multiplexer client and flow control first; only
            // then does startChannel attach the handshake's channel, because that channel needs
            // the multiplexer client.
            final OutboundConnectionImpl connection = new OutboundConnectionImpl(
                reconnectionParameters,
                reconnectPeriod,
                configuration,
                recoveryBufferSize,
                callbacks,
                messageHandler,
                threadMonitor);
            connection.startChannel(networkContext, cascadeResult);
            return connection;
        }
    }

    /**
     * A connection that keeps its session, and its queue of messages to send, across the message
     * channels of successive reconnections.
     */
    @ThreadSafe
    private final class OutboundConnectionImpl implements OutboundConnection, MessageQueueMultiplexerClientCallbacks {
        private final ReconnectionParameters reconnectionParameters;
        private final int reconnectPeriod;
        private final OutboundConnectionCallbacks callbacks;
        private final OutboundConnectionMessageHandler messageHandler;
        private final Object threadMonitor;

        /**
         * Owns the outbound queue and recovery buffer; it outlives each message channel and is
         * handed each new one through completeConnection.
         */
        private final OutboundMultiplexerClient multiplexerClient;
        /**
         * Counts messages accepted by sendMessage whose events the multiplexer has not yet run;
         * the flow measurement reads it together with the queue.
         */
        private final PendingOperations pendingOperations = new PendingOperationsImpl();
        private final FlowControl flowControl;

        /**
         * Set once by close or terminate and never cleared; reconnect and onChannelClosed check
         * it.
         */
        private final AtomicBoolean closed = new AtomicBoolean();

        /**
         * These four are replaced by every startChannel call and read from caller, multiplexer and
         * inbound threads, hence volatile.
         */
        private volatile OutboundConnectionParameters parameters;
        private volatile ConnectionResponse response;
        private volatile MessageChannel messageChannel;
        private volatile NetworkChannel networkChannel;

        /**
         * The number of messages received from the server. It is only updated by the inbound
         * thread of the connection.
         */
        private volatile int lastServerSequence;

        OutboundConnectionImpl(
            ReconnectionParameters reconnectionParameters,
            int reconnectPeriod,
            OutboundQueueConfiguration configuration,
            int recoveryBufferSize,
            OutboundConnectionCallbacks callbacks,
            OutboundConnectionMessageHandler messageHandler,
            Object threadMonitor) {

            this.reconnectionParameters = reconnectionParameters;
            this.reconnectPeriod = reconnectPeriod;
            this.callbacks = callbacks;
            this.messageHandler = messageHandler;
            this.threadMonitor = threadMonitor;

            // The queue is created once per connection, so messages queued while a channel is down
            // are kept for the next channel.
            final OutboundMessageQueue queue = messageQueueFactory.create(configuration);
            // The client asks for the reconnect period, which is set above
            multiplexerClient = new OutboundMultiplexerClient(
                multiplexerSource.nextMultiplexer(),
                this,
                queue,
                recoveryBufferSize);
            // Each connection adds its own measurement of queue and pending operations to the
            // shared builder before building its flow control.
            flowControl =
                flowControlBuilder.with(new MultiplexerFlowMeasurement(queue, pendingOperations)).build();
            // Logging runs from construction until close or terminate stops it.
            flowControl.startLogging();
        }

        /**
         * Use a connected channel. The initial buffer of the result passes to the channel.
         */
        void startChannel(NetworkContext networkContext, CascadeResult result) {
            final ServerDetails serverDetails = result.getServerDetails();
            final NetworkChannel channel = result.getChannel();
            final ChannelListener listener = new ChannelListener(channel);

            // Rebuilt for each channel so that toString names the server currently in use.
            parameters = new OutboundConnectionParameters(serverDetails, reconnectPeriod, messageHandler, callbacks);
            response = result.getConnectionResponse();
            networkChannel = channel;

            // The multiplexer client is the sending side of the new channel and the listener its
            // receiving side.
            final MessageChannel newMessageChannel = result.getMessageChannelFactory().create(
                result.getConnectionResponse(),
                channel,
                serverDetails,
                reconnectionParameters.getConnectionType(),
                reconnectionParameters.getCapabilities(),
                multiplexerClient,
                listener,
                maximumMessageSize);
            // The listener keeps the channel it was built for, so a parse error closes that
            // channel and not one created by a later reconnection.
            listener.messageChannel = newMessageChannel;
            messageChannel = newMessageChannel;
            LOG.debug("{}: connected {}", this, newMessageChannel);

            // The client must be registered before any received message can lead to a send
            multiplexerClient.completeConnection(newMessageChannel);

            // A channel that reads for itself is registered for its first read and takes over the
            // initial buffer; otherwise the buffer goes back to the pool it came from.
            if (newMessageChannel instanceof ReadChannelHandler) {
                networkContext.getSelector().registerForInitialRead(
                    inboundThreadPool,
                    serverDetails.getInputBufferSize(),
                    channel.getSocketChannel(),
                    (ReadChannelHandler) newMessageChannel,
                    result.getInitialBuffer());
            }
            else {
                networkContext.getBufferPool().release(result.getInitialBuffer());
            }
        }

        @Override
        public ConnectionResponse getResponse() {
            return response;
        }

        @Override
        public void sendMessage(Message message) {
            // Flow control is applied before counting, so a throttled caller waits here; the count
            // rises before the event is queued and falls when the multiplexer runs it, keeping the
            // message visible to the measurement meanwhile.
            flowControl.apply();
            pendingOperations.increment();
            multiplexerClient.enqueueEvent((MultiplexerState state) -> {
                pendingOperations.decrement();
                multiplexerClient.sendMessage(state, message);
            });
        }

        @Override
        public void close() {
            // Only the first call to close or terminate proceeds; later and concurrent calls
            // return at once.
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            LOG.debug("{}: closing", this);
            flowControl.stopLogging();
            // The queued messages, ending with the close message that tells the server the session
            // is closed rather than its connection lost, are sent before the channel is closed
            multiplexerClient.enqueueEvent(state -> {
                multiplexerClient.sendMessage(state, CloseRequestMessage.INSTANCE);
                multiplexerClient.process(state, SystemTime.currentTimeMillis());
            });
            // When the multiplexer has closed the channel and unregistered, the current network
            // channel is closed and onClosed runs on the inbound thread chosen by threadMonitor.
            multiplexerClient.closeMessageChannelAndUnregister(() -> {
                networkChannel.close();
                inboundThreadPool.execute(threadMonitor, callbacks::onClosed);
            });
        }

        @Override
        public void abort() {
            // Unlike close, abort sends no close message and does not flush the queue; it shares
            // the closed flag, so it does nothing after close.
            if (!terminate()) {
                return;
            }
            LOG.debug("{}: aborted", this);
            // If the channel reports this closure to its listener, onChannelClosed returns at once
            // because closed is already set.
            messageChannel.close(MessageChannelClosedReason.REMOTE_CLOSE_REQUESTED, null);
            inboundThreadPool.execute(threadMonitor, callbacks::onClosed);
        }

        @Override
        public void closeConnection(MessageChannelClosedReason disconnectReason, Throwable cause) {
            // Leaves the closed flag alone, so what follows depends on onChannelClosed when the
            // channel reports its closure with this reason.
            messageChannel.close(disconnectReason, cause);
        }

        @Override
        public void reconnect(Consumer<ConnectionResponse> callback) throws IOException {
            // Checked before the handshake and again after it, since close may run while
            // cascadeDriver.reconnect is blocked.
            if (closed.get()) {
                throw new ConnectionException(this + " is closed");
            }

            // The protocol version and session token come from the latest response, which
            // startChannel replaces after each successful reconnection.
            final ConnectionResponse previousResponse = response;
            // Sends the client's available sequence and the count of messages received; for
            // example after seven received messages lastServerSequence is 7.
            final ReconnectionRequest request = new ReconnectionRequest(
                previousResponse.getProtocolVersion(),
                reconnectionParameters.getConnectionType(),
                reconnectionParameters.getCapabilities(),
                previousResponse.getSessionToken(),
                multiplexerClient.getAvailableSequence(),
                lastServerSequence);
            LOG.debug("{}: reconnecting with {}", this, request);

            final NetworkContext networkContext = networkContexts.next();
            // May throw IOException; the connection then keeps its state and can be reconnected
            // again.
            final CascadeResult result = cascadeDriver.reconnect(
                reconnectionParameters.getServerDetails(),
                networkContext,
                request,
                reconnectionParameters.getEventListener(),
                maximumMessageSize);

            // startChannel will not run, so the new channel and its initial buffer are released
            // here before failing.
            if (closed.get()) {
                result.getChannel().close();
                networkContext.getBufferPool().release(result.getInitialBuffer());
                throw new ConnectionException(this + " was closed while reconnecting");
            }

            final ConnectionResponse reconnectionResponse = result.getConnectionResponse();
            // On RECONNECTED the server's recovery sequence says where resending starts; any other
            // code starts a fresh count, so with lastServerSequence at 7, the next received
            // message makes it 1.
            if (reconnectionResponse.getCode() == ResponseCode.RECONNECTED) {
                // Resend what the server has not received
                multiplexerClient.recoverMessages(reconnectionResponse.getRecoverySequence());
            }
            else {
                // The messages in flight are lost; both ends count their messages afresh
                multiplexerClient.resetClientSequence();
                lastServerSequence = 0;
            }

            // The callback runs only after the new channel is in use, and receives the response
            // whatever its code.
            startChannel(networkContext, result);
            callback.accept(reconnectionResponse);
        }

        /**
         * Close for good without flushing the queue.
         *
         * @return false if the connection was already closed
         */
        private boolean terminate() {
            // Shares the flag with close, so at most one of close, abort and terminate does its
            // work.
            if (!closed.compareAndSet(false, true)) {
                return false;
            }
            flowControl.stopLogging();
            // Unregisters without sending queued messages, unlike close.
            multiplexerClient.unregister();
            return true;
        }

        /**
         * A message channel has closed other than by {@link #close()}.
         */
        private void onChannelClosed(MessageChannelClosedReason reason, Throwable cause) {
            // Skips channels closed by close, abort or terminate, and any closure that arrives
            // after them.
            if (closed.get()) {
                return;
            }
            LOG.debug("{}: message channel closed, reason {}", this, reason, cause);

            switch (reason) {
            // The terminate guard makes sure this callback fires at most once, and never after a
            // close.
            case MESSAGE_TOO_LARGE:
                if (terminate()) {
                    inboundThreadPool.execute(threadMonitor, callbacks::onMaximumMessageSizeExceeded);
                }
                break;
            // After these reasons the connection is terminated and reports onClosed instead of
            // onLost.
            case LOCAL_CLOSE_REQUESTED:
            case MESSAGE_QUEUE_LIMIT_REACHED:
            case MESSAGES_LOST:
                // The multiplexer client cannot continue on another channel
                if (terminate()) {
                    inboundThreadPool.execute(threadMonitor, callbacks::onClosed);
                }
                break;
            // Any other reason, READ_ERROR included, counts as a lost connection; with a positive
            // reconnect period the connection stays open for reconnect, otherwise it is
            // terminated, and in both cases onLost is called.
            default:
                if (reconnectPeriod <= 0) {
                    // There will be no reconnection
                    terminate();
                }
                inboundThreadPool.execute(threadMonitor, callbacks::onLost);
                break;
            }
        }

        @Override
        public long getReconnectPeriod() {
            // Returns the int reconnect period widened to long.
            return reconnectPeriod;
        }

        @Override
        public String toString() {
            // String.valueOf gives "null" until startChannel has set the parameters.
            return String.valueOf(parameters);
        }

        /**
         * Receives the messages and events of one message channel.
         */
        private final class ChannelListener implements MessageChannelListener {
            /**
             * The network channel of this listener's message channel only; after a reconnection it
             * may differ from the connection's current one.
             */
            private final NetworkChannel channel;
            /**
             * Set by startChannel right after the message channel is created, since the channel
             * needs the listener first.
             */
            private volatile MessageChannel messageChannel;

            ChannelListener(NetworkChannel channel) {
                this.channel = channel;
            }

            @Override
            public void messageReceived(Message message) {
                // Counted before handling, so a message that fails to parse still advances the
                // count sent on reconnection.
                ++lastServerSequence;
                try {
                    messageHandler.handleMessage(message, OutboundConnectionImpl.this);
                }
                catch (ParseMessageException e) {
                    LOG.warn("{}: failed to handle {}", OutboundConnectionImpl.this, message, e);
                    // READ_ERROR is none of the named cases in onChannelClosed, so the closure is
                    // handled as a lost connection.
                    messageChannel.close(MessageChannelClosedReason.READ_ERROR, e);
                }
            }

            @Override
            public void updateInboundStatistics(int messages, int billedMessages, int bytes) {
                // No statistics for client connections
            }

            @Override
            public void messageSendComplete(
                MultiplexerState state,
                SendResult result,
                int messages,
                int billedMessages,
                int messageBytes,
                long startTime) {
                // Nothing to do
            }

            @Override
            public void messageChannelClosed(MessageChannelClosedReason reason, Throwable throwable) {
                // The transport is closed before the connection decides whether to report a loss
                // or a close.
                channel.close();
                onChannelClosed(reason, throwable);
            }

            @Override
            public Object inboundThreadAffinityKey() {
                // The same key the callbacks are executed with, so received messages and callbacks
                // go to the same inbound thread.
                return threadMonitor;
            }
        }
    }
}
