package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.threads.InboundThreadOnly;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Handles the data read from a {@link NetworkChannel} by an {@link InboundTask}.
 */
public interface ReadChannelHandler {

    /**
     * @return the channel to read from
     */
    NetworkChannel getChannel();

    /**
     * Process the data between the position and the limit of the buffer.
     * <p>
     * If the result is {@link ReadControlSource#partial() partial}, the bytes
     * not yet consumed must be left at the start of the buffer, which is left
     * ready for the next read (as by {@link ByteBuffer#compact()}).
     *
     * @param buffer the data read
     * @return the control, obtained from {@link ReadControlSource#READ_CONTROL}
     * @throws IOException if the data cannot be processed
     */
    @InboundThreadOnly
    ReadControlSource.ReadControl handleInput(ByteBuffer buffer) throws IOException;

    /**
     * Notified when the end of the stream has been read, before the task is
     * closed.
     */
    @InboundThreadOnly
    void handleEOF();

    /**
     * @return the key that selects the inbound thread for this handler,
     *         compared by identity
     */
    Object inboundThreadAffinityKey();

    /**
     * Close normally.
     */
    @InboundThreadOnly
    void closeTask();

    /**
     * Close because reading or processing failed.
     *
     * @param cause the failure
     */
    @InboundThreadOnly
    void closeTaskOnError(IOException cause);

    /**
     * @return true if this handler is still establishing the connection and
     *         may be closed on a connection timeout
     */
    boolean isConnectionHandler();
}
