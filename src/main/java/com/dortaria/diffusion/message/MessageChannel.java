package com.dortaria.diffusion.message;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.nio.ByteBuffer;

/**
 * Provides access to the input and output streams of a connection.
 */
public interface MessageChannel {

    /**
     * @return true if the underlying channel is secure and the data cannot
     *         be observed.
     */
    boolean isSecure();

    /**
     * Sends messages held by the feeder. This method should drain all the
     * messages held by the protocol supporting the channel and call the
     * {@link MessageChannelListener#messageSendComplete} method with
     * the channel and an appropriate return code. If <code>QUEUE_DRAINED</code>
     * is returned no messages are pending.
     *
     * @param multiplexerState the state of the multiplexer.
     * @param feeder           the feeder to obtain messages to send.
     * @param idleTimeoutAt    the time at which the channel would time out
     *                         should the multiplexer not call sendMessages
     *                         before hand.
     * @param multiplexerExecutor Multiplexer executor.
     */
    @MultiplexerOnly
    void sendMessages(MultiplexerState multiplexerState, MessageChannelFeeder feeder, long idleTimeoutAt,
                      MultiplexerExecutor multiplexerExecutor);

    /**
     * Close the channel. The <code>reason</code> parameter indicates why the
     * channel is being closed.
     *
     * @param reason    Indicates what the stream is being closed.
     * @param throwable May be <code>null</code>. If present is holds additional
     *                  information about why the stream was closed.
     */
    void close(MessageChannelClosedReason reason, Throwable throwable);

    /**
     * Performs whatever operations are necessary to complete the close
     * operation. For example, an SSL connection would wait for the
     * close shutdown to exchanged with the other end of the connection.
     *
     * This is only run on the multiplexer thread.
     *
     * @param reason    Indicates what the stream is being closed.
     * @param throwable May be <code>null</code>. If present is holds additional
     *                  information about why the stream was closed.
     */
    @MultiplexerOnly
    void onCloseOutbound(MessageChannelClosedReason reason, Throwable throwable);

    /**
     * Signal that the close operation has completed.
     *
     * @param reason Indicates what the stream is being closed.
     */
    void onCloseCompleted(MessageChannelClosedReason reason);

    /**
     * Requests that the local end asynchronously closes.
     */
    void requestLocalClose();

    /**
     * Closes the outbound side of the channel. Should only be called from the
     * Multiplexer thread.
     *
     * @param reason             the reason that initiated the close.
     * @param multiplexerExecutor Multiplexer executor.
     * @param packetBufferPool   the pool to use for packet buffers.
     */
    @MultiplexerOnly
    void closeOutbound(MessageChannelClosedReason reason, MultiplexerExecutor multiplexerExecutor, DirectByteBufferPool packetBufferPool);

    /**
     * Sets the listener for the message channel.
     *
     * @param messageChannelListener The listener
     */
    void setListener(MessageChannelListener messageChannelListener);

    /**
     * Removes the listener for the message channel.
     */
    void removeListener();

    /**
     * Marks the channel as ready for the multiplexer to call
     * {@link #sendMessages}.
     */
    void setReadyToSend();

    /**
     * Marks the channel as busy and not ready for the multiplexer to call
     * {@link #sendMessages}.
     */
    void setBusy();

    /**
     * Called by the multiplexer when this message channel needs to generate
     * messages before it can sent. This method should do that and then call
     * {@link #setReadyToSend()}.
     *
     * Once this method has returned <code>true</code>, {@link #sendMessages}
     * will be called and the channel should respond accordingly.
     *
     * Once {@link #sendMessages} has been called, a further call to this
     * method must not be made until {@link #setReadyToSend()} has been
     * called again.
     *
     * Note: the result of the call should be stored in the message channel
     * when setReadyToSend() is called. Reading that state when this method is
     * called is enough to determine if this method returns true or false.
     *
     * Once this method has returned <code>false</code>, it should not be
     * called again until {@link #setBusy()} has been set.
     *
     * @return If there is nothing to send then return <code>false</code>,
     * otherwise return <code>true</code>.
     */
    @MultiplexerOnly
    boolean prepareToSend();

    /**
     * @return <code>true</code> if the output channel is open.
     */
    @MultiplexerOnly
    boolean isOutputOpen();

    /**
     * Writes a response directly to the channel.
     *
     * @param message the message to send.
     * @param bufferPool the buffer pool.
     * @param multiplexerExecutor the executor of the multiplexer owning
     *        the output channel.
     */
    @MultiplexerOnly
    void writeResponse(
        ByteBuffer message,
        @SuppressWarnings("unused") DirectByteBufferPool bufferPool,
        MultiplexerExecutor multiplexerExecutor);

    /**
     * @return information about the connection.
     */
    @MultiplexerOnly
    ConnectionInfo getConnectionInfo();
}
