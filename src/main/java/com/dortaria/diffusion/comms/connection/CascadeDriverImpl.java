/*
 * Tries each server entry in turn, opening a network channel and running a connect or reconnect
 * handshake, and returns the first channel that succeeds with its response and a
 * transport-specific factory for the message channel. connect and reconnect differ only in the
 * lambda that chooses the handshake call, and both funnel into beginCascade and then cascade.
 * beginCascade borrows one input buffer sized from the first entry; cascade reuses it for every
 * attempt, clearing it after each failure, and it is released only if the whole cascade throws.
 * start must run before any connection, because it sets the background pool handed to each
 * handshake.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.OutboundHandshakeFactory;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.session.SessionAttributes.Transport;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.comms.connection.request.ConnectOrReconnectRequest;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.http.PollingClientMessageChannel;
import com.dortaria.diffusion.comms.http.PollingClientOutboundHandshake;
import com.dortaria.diffusion.comms.websocket.MessageToClientParser;
import com.dortaria.diffusion.comms.websocket.WebSocketFrameDeserialiser;
import com.dortaria.diffusion.comms.websocket.WebSocketMessageChannel;
import com.dortaria.diffusion.comms.websocket.WebSocketOutboundHandshake;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.messagechannel.ws.WebSocketMessageDeserialiser;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import org.picocontainer.Startable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link CascadeDriver}. This driver traverses a list of
 * server details until a connection is established.
 *
 */
@Immutable
public final class CascadeDriverImpl implements CascadeDriver, Startable {
    private final NetworkChannelFactory networkChannelFactory;
    /**
     * Keyed by transport; cascade puts the entry for the successful server's transport into the
     * result, so a transport with no entry here yields a result whose factory is null.
     */
    private final Map<Transport, ClientMessageChannelFactory
        > messageChannelFactories;
    private final OutboundHandshakeFactory handshakeFactory;
    private final CommonThreadPools threadPools;
    /**
     * Set only by start and read by every attempt in cascade; volatile so that the value written
     * by start is visible to whichever thread later calls connect or reconnect. It is null until
     * start has run.
     */
    private volatile ScheduledExecutorService backgroundThreadPool;

    /**
     * Constructor.
     *
     * @param threadPools {@link CommonThreadPools}
     * @param networkContexts NetworkContextPool
     */
    public CascadeDriverImpl(
        CommonThreadPools threadPools,
        NetworkContextPool networkContexts) {
        this.threadPools = threadPools;

        // The same channel factory instance is used for the cascade's own connections and is also
        // handed to the HTTP polling message channel factory built below.
        networkChannelFactory = new NetworkChannelFactoryImpl();
        messageChannelFactories = createMessageChannelFactories(
            new MessageToClientParser(),
            networkChannelFactory,
            networkContexts,
            threadPools);
        // A method reference that chooses the handshake implementation from each entry's
        // transport, so one factory covers both supported transports.
        handshakeFactory = CascadeDriverImpl::compositeHandshakeFactory;
    }

    /**
     * Constructor with explicit collaborators.
     *
     * @param networkChannelFactory NetworkChannelFactory
     * @param messageChannelFactories Map
     * @param threadPools CommonThreadPools
     * @param handshakeFactory OutboundHandshakeFactory
     */
    @SuppressWarnings("unused")
    /* package */ CascadeDriverImpl(
        NetworkChannelFactory networkChannelFactory,
        Map<Transport, ClientMessageChannelFactory> messageChannelFactories,
        CommonThreadPools threadPools,
        OutboundHandshakeFactory handshakeFactory) {

        this.networkChannelFactory = networkChannelFactory;
        this.messageChannelFactories = messageChannelFactories;
        this.threadPools = threadPools;
        this.handshakeFactory = handshakeFactory;
    }

    @Override
    public void start() {
        // Captured here rather than in the constructor, so handshakes created before start receive
        // a null pool.
        backgroundThreadPool = threadPools.getBackgroundThreadPool();
    }

    @Override
    public void stop() {
        // No-op
    }

    @Override
    public CascadeResult connect(
        List<? extends ServerDetails> serverDetailsList,
        NetworkContext networkContext,
        ConnectionRequest connectionRequest,
        CascadeEventListener listener,
        int maximumMessageSize) throws IOException {

        // The lambda casts the request back to ConnectionRequest, letting the shared cascade carry
        // either request type through the common ConnectOrReconnectRequest parameter.
        return beginCascade(
            (buffer, channel, handshake, request) -> handshake.connect(
                channel,
                (ConnectionRequest) request,
                buffer),
            serverDetailsList,
            networkContext,
            listener,
            maximumMessageSize,
            connectionRequest);
    }

    @Override
    public CascadeResult reconnect(
        List<? extends ServerDetails> serverDetailsList,
        NetworkContext networkContext,
        ReconnectionRequest reconnectionRequest,
        CascadeEventListener listener,
        int maximumMessageSize) throws IOException {

        return beginCascade(
            (buffer, channel, handshake, request) -> handshake.reconnect(
                channel,
                (ReconnectionRequest) request,
                buffer),
            serverDetailsList,
            networkContext,
            listener,
            maximumMessageSize,
            reconnectionRequest);
    }

    private CascadeResult beginCascade(
        PerformHandshake performHandshake,
        List<? extends ServerDetails> serverDetailsList,
        NetworkContext networkContext,
        CascadeEventListener listener,
        int maximumMessageSize,
        ConnectOrReconnectRequest request) throws IOException {

        // Checked only when assertions are enabled; without them an empty list fails at get(0)
        // below with an IndexOutOfBoundsException.
        assert !serverDetailsList.isEmpty()
            : "At least one server details must be provided to allocate "
                + "the buffer";
        DirectByteBufferPool buffers = networkContext.getBufferPool();
        // The buffer is sized from the first entry only and is reused unchanged for every later
        // entry, even if those entries declare different input buffer sizes.
        ByteBuffer initialBuffer = buffers.provide(
            serverDetailsList.get(0).getInputBufferSize());
        try {
            return cascade(
                performHandshake,
                serverDetailsList,
                networkContext,
                listener,
                initialBuffer,
                maximumMessageSize,
                request);
        } catch (Exception e) {
            // Catching Exception releases the buffer on any failure, checked or unchecked;
            // rethrowing it still compiles because the try block can only throw IOException or
            // unchecked exceptions.
            buffers.release(initialBuffer);
            throw e;
        }
    }

    private CascadeResult cascade(
        PerformHandshake performHandshake,
        List<? extends ServerDetails> serverDetailsList,
        NetworkContext networkContext,
        CascadeEventListener listener,
        ByteBuffer initialBuffer,
        int maximumMessageSize,
        ConnectOrReconnectRequest request) throws IOException {

        // Each loop pass either returns, rethrows, or records its IOException here, so once at
        // least one entry has been tried this is non-null at the final throw.
        IOException lastException = null;
        for (ServerDetails serverDetails : serverDetailsList) {
            Transport transport = serverDetails.getTransport();
            // Reported before the channel is opened, so the listener hears of every attempt,
            // including those that fail at socket creation.
            listener.onConnectionAttempt(transport);
            NetworkChannel channel;
            try {
                channel = networkChannelFactory.createChannel(
                    serverDetails,
                    initialBuffer,
                    networkContext);
            } catch (IOException e) {
                // Clearing resets the shared buffer before the next entry; no channel exists yet,
                // so there is nothing to close.
                initialBuffer.clear();
                lastException = e;
                continue;
            }
            // A fresh handshake is built for each entry; a transport other than HTTP_POLLING or
            // WEBSOCKET throws IllegalArgumentException here, which ends the cascade and lets
            // beginCascade release the buffer.
            OutboundHandshake handshake =
                handshakeFactory.create(
                    serverDetails,
                    maximumMessageSize,
                    backgroundThreadPool);
            ClientMessageChannelFactory messageChannelFactory =
                messageChannelFactories.get(transport);
            try {
                ConnectionResponse connectionResult =
                    performHandshake.performHandshake(
                        initialBuffer,
                        channel,
                        handshake,
                        request);
                // On DOWNGRADE the first channel is closed, the buffer cleared and a new channel
                // opened to the same server, then the handshake is repeated with the protocol
                // version taken from the server's response. Only one such retry is made per entry.
                if (connectionResult.getCode() == ResponseCode.DOWNGRADE) {
                    channel.close();
                    initialBuffer.clear();
                    channel = networkChannelFactory.createChannel(
                        serverDetails,
                        initialBuffer,
                        networkContext);
                    connectionResult = performHandshake.performHandshake(
                        initialBuffer,
                        channel,
                        handshake,
                        request.withProtocolVersion(
                            connectionResult.getProtocolVersion()));
                }
                // A second DOWNGRADE after the retry stops the cascade with an exception rather
                // than moving to the next entry.
                if (connectionResult.getCode() == ResponseCode.DOWNGRADE) {
                    throw new SessionEstablishmentException(
                        "Connection downgrade failed.");
                }
                listener.onConnection();
                // On success the buffer is not released: it travels in the result and from here
                // belongs to the caller along with the open channel.
                return new CascadeResult(
                    channel,
                    initialBuffer,
                    connectionResult,
                    serverDetails,
                    messageChannelFactory);
            } catch (SessionException e) {
                // A SessionException is treated as non-retryable: the listener is told, this
                // channel is closed, and the remaining entries are not tried; beginCascade then
                // releases the buffer.
                listener.onFatalConnectionException();
                channel.close();
                throw e;
            } catch (IOException e) {
                // Any other IOException, including one from reopening the channel during a
                // downgrade, closes the channel, clears the buffer and lets the loop continue with
                // the next entry.
                channel.close();
                initialBuffer.clear();
                lastException = e;
            }
        }
        // Reached only when every entry has failed with an IOException; the last of those failures
        // is the one thrown.
        listener.onTransportsExhausted();
        throw lastException;
    }

    private static Map<Transport, ClientMessageChannelFactory
        > createMessageChannelFactories(
            MessageToClientParser messageParser,
            final NetworkChannelFactory networkChannelFactory,
            NetworkContextPool networkContexts,
            CommonThreadPools threadPools) {

        // Holds exactly two entries, WEBSOCKET and HTTP_POLLING, matching the transports that
        // compositeHandshakeFactory accepts.
        Map<Transport, ClientMessageChannelFactory> messageChannelFactoryMap =
            new EnumMap<>(Transport.class);
        messageChannelFactoryMap.put(
            Transport.WEBSOCKET,
            (response,
                networkChannel,
                serverDetails,
                connectionType,
                connectionCapabilities,
                multiplexerClient,
                messageChannelListener,
                maximumMessageSize) -> {
                // Each WebSocket channel gets its own frame deserialiser limited to the caller's
                // maximum message size, while the single message parser is shared by every channel
                // this driver creates.
                WebSocketFrameDeserialiser messageDeserialiser =
                    new WebSocketFrameDeserialiser(
                        new WebSocketMessageDeserialiser(messageParser),
                        maximumMessageSize,
                        true);

                // The protocol version comes from the connection response, so after a downgrade
                // the channel uses the version actually agreed; Integer.MAX_VALUE is passed as the
                // client-proposed reconnect time.
                return new WebSocketMessageChannel(
                    networkChannel,
                    new ConnectionInfo(
                        connectionType,
                        connectionCapabilities,
                        response.getProtocolVersion(),
                        Integer.MAX_VALUE),
                    messageDeserialiser,
                    serverDetails.getOutputBufferSize(),
                    multiplexerClient,
                    messageChannelListener);
            });
        messageChannelFactoryMap.put(
            Transport.HTTP_POLLING,
            (response,
            networkChannel,
            serverDetails,
            connectionType,
            connectionCapabilities,
            multiplexerClient,
            messageChannelListener,
            maximumMessageSize) -> {
            // The inbound pool is fetched on each creation, and networkContexts.next() is called
            // once per polling channel, so successive polling channels can receive different
            // network contexts.
            ExecutionPool inboundThreadPool =
                threadPools.getDefaultInboundThreadPool();

            return PollingClientMessageChannel
                .createPollingClientMessageChannel(
                    maximumMessageSize,
                    networkContexts.next(),
                new ConnectionInfo(
                    connectionType,
                    connectionCapabilities,
                    response.getProtocolVersion(),
                    Integer.MAX_VALUE),
                    networkChannel,
                    networkChannelFactory,
                    messageParser,
                    response.getSessionToken(),
                    serverDetails,
                    inboundThreadPool,
                    multiplexerClient,
                    messageChannelListener);
        });
        return messageChannelFactoryMap;
    }

    /**
     * Matches the OutboundHandshakeFactory signature so it can be used as the default
     * handshakeFactory; it only picks the transport's own factory and delegates to it.
     */
    private static OutboundHandshake compositeHandshakeFactory(
        ServerDetails serverDetails,
        int maximumMessageSize,
        ScheduledExecutorService backgroundThreadPool) {

        Transport transport = serverDetails.getTransport();
        OutboundHandshakeFactory factory;
        switch (transport) {
        case HTTP_POLLING:
            factory = PollingClientOutboundHandshake.FACTORY;
            break;
        case WEBSOCKET:
            factory = WebSocketOutboundHandshake.FACTORY;
            break;
        default:
            throw new IllegalArgumentException(
                "Unsupported transport: " + transport);
        }
        return factory.create(
            serverDetails,
            maximumMessageSize,
            backgroundThreadPool);
    }

    /**
     * Lets cascade run a connect or a reconnect handshake through one code path; the
     * implementation is fixed by the lambda chosen in connect or reconnect.
     */
    private interface PerformHandshake {
        ConnectionResponse performHandshake(
            ByteBuffer initialBuffer,
            NetworkChannel channel,
            OutboundHandshake handshake,
            ConnectOrReconnectRequest request) throws IOException;
    }
}
