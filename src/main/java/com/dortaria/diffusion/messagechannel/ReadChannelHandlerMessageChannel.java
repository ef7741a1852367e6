package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.websocket.MaxMessageSizeException;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.threads.InboundThreadOnly;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

/**
 * Base for message channels that handle reads from a {@link NetworkChannel}.
 *
 */
public abstract class ReadChannelHandlerMessageChannel extends MessageChannelImpl implements ReadChannelHandler {
    private static final Logger LOG = I18nLogger.getLogger(ReadChannelHandlerMessageChannel.class);

    private final NetworkChannel channel;

    /**
     * Constructor.
     *
     * @param channel not null
     * @param connInfo not null
     * @param outputBufferSize
     * @param multiplexer not null
     * @param listener not null
     */
    protected ReadChannelHandlerMessageChannel(
        NetworkChannel channel,
        ConnectionInfo connInfo,
        int outputBufferSize,
        MessageChannelMultiplexerClient multiplexer,
        MessageChannelListener listener) {

        super(connInfo, outputBufferSize, multiplexer, listener);
        // The channel is stored after the superclass constructor returns, so anything the
        // superclass calls during construction sees it as null.
        this.channel = channel;
    }

    @Override
    public final NetworkChannel getChannel() {
        return channel;
    }

    @Override
    public final Object inboundThreadAffinityKey() {
        // Inbound work for this channel is grouped by whatever key the listener supplies, so
        // channels sharing a listener key share an inbound thread.
        return getListener().inboundThreadAffinityKey();
    }

    @InboundThreadOnly
    @Override
    public final void handleEOF() {
    }

    @Override
    protected final void writeBufferComplete() {
        setReadyToSend();
    }

    @InboundThreadOnly
    @Override
    public final void closeTask() {
        // Reads stop on the inbound side first; the listener hears CONNECTION_LOST only once that
        // close has completed.
        closeInbound(channel, () -> onCloseCompleted(MessageChannelClosedReason.CONNECTION_LOST));
    }

    @InboundThreadOnly
    @Override
    public final void closeTaskOnError(IOException cause) {
        // An oversized message gets its own close reason; every other read failure is reported as
        // READ_ERROR.
        if (cause instanceof MaxMessageSizeException) {
            close(MessageChannelClosedReason.MESSAGE_TOO_LARGE, cause);
        } else {
            close(MessageChannelClosedReason.READ_ERROR, cause);
        }
    }

    @Override
    public final boolean isConnectionHandler() {
        return false;
    }

    /**
     * Log received messages and update statistics.
     *
     * @param listener the listener that will be sent the statistics
     * @param messagesCount how many messages to report to the listener for statistics
     * @param billedMessagesCount how many messages to report to the listener for billing
     * @param byteCount how many bytes to report to the listener
     * @param buffer the buffer the messages were read from, for trace logging
     */
    protected final void logReceived(MessageChannelListener listener,
        final int messagesCount,
        final int billedMessagesCount,
        final int byteCount,
        final ByteBuffer buffer) {
        // Statistics go to the listener on every call; only the trace line depends on the log
        // level.
        listener.updateInboundStatistics(messagesCount, billedMessagesCount, byteCount);
        if (LOG.isTraceEnabled()) {
            // The buffer is logged as an object, not its contents, so the trace line stays short.
            LOG.trace("{} processed {} messages in {} bytes from {}",
                this, messagesCount, byteCount, buffer);
        }
    }
}
