/*
 * Creates a network channel on whichever thread runs this Runnable and reports the outcome through
 * the supplied future. MultiplexerChannelCreator dispatches it off the multiplexer thread and
 * reacts to the future's completion. A pooled buffer of the server's input buffer size is lent to
 * the channel factory for the duration of creation only.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.NetworkChannelFactory;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

/**
 * Runnable that creates a NetworkChannel and completes a future with it.
 *
 */
final class NetworkChannelCreator implements Runnable {

    private static final Logger LOG = I18nLogger.getLogger(NetworkChannelCreator.class);

    private final NetworkChannelFactory networkChannelFactory;
    private final ServerDetails serverDetails;
    private final NetworkContext networkContext;
    private final CompletableFuture<NetworkChannel> completionAction;


    /**
     * Constructor
     *
     * @param networkChannelFactory {@code NetworkChannelFactory}
     * @param serverDetails {@code ServerDetails}
     * @param networkContext {@code NetworkContext}
     * @param completionAction {@code CompletableFuture}
     */
    NetworkChannelCreator(
        NetworkChannelFactory networkChannelFactory,
        ServerDetails serverDetails,
        NetworkContext networkContext,
        CompletableFuture<NetworkChannel> completionAction) {
        this.networkChannelFactory = networkChannelFactory;
        this.serverDetails = serverDetails;
        this.networkContext = networkContext;
        this.completionAction = completionAction;
    }

    @Override
    public void run() {
        // Borrow a buffer for the handshake
        final DirectByteBufferPool buffers = networkContext.getBufferPool();
        try {
            final ByteBuffer initialBuffer = buffers.provide(
                serverDetails.getInputBufferSize());
            final NetworkChannel networkChannel;
            try {
                networkChannel = networkChannelFactory.createChannel(
                    serverDetails,
                    initialBuffer,
                    networkContext);
            }
            finally {
                // The release is in a finally block, so the buffer goes back to the pool whether
                // createChannel returns or throws. The channel must therefore not keep using it
                // after creation.
                buffers.release(initialBuffer);
            }
            // The future is completed only after the buffer has been released.
            completionAction.complete(networkChannel);
        }
        catch (ConnectionException e) {
            LOG.debug("Can't create a new network channel", e);
            // The failure is logged at debug level and passed to the future, where
            // MultiplexerChannelCreator's exceptionally handler sets its state to FAILED.
            completionAction.completeExceptionally(e);
        }
    }
}
