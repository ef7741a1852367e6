package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

/**
 * The writing side of a network channel, as used by message channels in the
 * multiplexer.
 * <p>
 * A buffer passed to a write belongs to the channel from then on. The channel
 * releases it to the pool once it has been written.
 */
public interface NonBlockingWritableNetworkChannel {

    /**
     * Close the channel at once. It can be called from any thread.
     */
    void close();

    /**
     * Write any pending output, then close the channel for output.
     *
     * @param pool the multiplexer buffer pool
     * @param executor the multiplexer executor
     * @return a future completed, in the multiplexer, when the output has been
     *         closed, or completed exceptionally if that failed
     */
    @MultiplexerOnly
    CompletableFuture<?> nonBlockingCloseOutbound(DirectByteBufferPool pool, MultiplexerExecutor executor);

    /**
     * Write as much of the buffer as the network accepts without blocking.
     *
     * @param buffer the data to write, which the channel now owns
     * @param pool the pool the buffer belongs to
     * @return true if the buffer was written completely and released, false
     *         if the remainder is pending and {@link #flushWhenWriteReady}
     *         must be called
     * @throws IOException if the write fails; the buffer has been released
     */
    @MultiplexerOnly
    boolean nonBlockingWriteImmediate(ByteBuffer buffer, DirectByteBufferPool pool) throws IOException;

    /**
     * Write the pending output each time the network can take more.
     *
     * @param executor the multiplexer executor
     * @return a future completed, in the multiplexer, when the pending output
     *         has been written, or completed exceptionally if the write failed
     */
    @MultiplexerOnly
    CompletableFuture<?> flushWhenWriteReady(MultiplexerExecutor executor);

    /**
     * @return true if the data on the channel cannot be observed by others
     */
    boolean isSecure();

    /**
     * Write the buffer, waiting for the network when it cannot take it at once.
     *
     * @param buffer the data to write, which the channel now owns
     * @param pool the pool the buffer belongs to
     * @param executor the multiplexer executor
     * @return a future completed, in the multiplexer, when the buffer has been
     *         written, or completed exceptionally if the write failed
     */
    @MultiplexerOnly
    CompletableFuture<?> nonBlockingWrite(ByteBuffer buffer, DirectByteBufferPool pool, MultiplexerExecutor executor);
}
