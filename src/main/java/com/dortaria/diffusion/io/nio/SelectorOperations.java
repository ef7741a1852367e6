package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.selector.SelectorTask;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.ServerSocketChannel;

/**
 * Operations available to {@link SelectorTask} running on the selector
 * thread.
 *
 */
public interface SelectorOperations {
    /**
     * Generalised request to be run on the selector thread.
     *
     * @param task the {@link SelectorTask} to run
     */
    void request(SelectorTask task);

    /**
     * Register a {@link NIOConnector} and listen for incoming
     * connections.
     *
     * @param connector the {@link NIOConnector} to to register
     * @param channel the {@link ServerSocketChannel}
     */
    void registerForAccept(NIOConnector connector, ServerSocketChannel channel);

    /**
     * Start initial read on a {@link SelectableChannel}
     *
     * @param scheduler the {@link ExecutionPool}
     * @param bufferCapacity the capacity of the buffers the channel is read into
     * @param channel the {@link SelectableChannel}
     * @param readHandler the {@link ReadChannelHandler}
     * @param earlyData pre-buffered IO
     */
    void registerForInitialRead(
        ExecutionPool scheduler,
        int bufferCapacity,
        SelectableChannel channel,
        ReadChannelHandler readHandler,
        ByteBuffer earlyData);

    /**
     * Register a {@link SelectableChannel} for reading.
     *
     * @param channel the {@link SelectableChannel} to register
     */
    void registerForRead(SelectableChannel channel);

    /**
     * Register a {@link SelectableChannel} for writing.
     *
     * @param channel the {@link SelectableChannel} to register
     * @param callback callback to be notified when key ready for writing
     */
    void registerForWrite(
        SelectableChannel channel,
        SelectorOpCallback callback);

    /**
     * Cancel registration for a channel
     * @param channel the {@link SelectableChannel} to deregister
     */
    void cancel(SelectableChannel channel);
}
