package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.ByteSource;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.nio.ByteBuffer;

/**
 * A {@link ByteSource} that is registered with a {@link java.nio.channels.Selector}
 * for read events.
 */
public interface ReadableNetworkChannel extends ByteSource {

    /**
     * Register the channel with its selector for read events.
     */
    void registerForRead();

    /**
     * Provide a buffer of at least {@code size} bytes to read into.
     */
    ByteBuffer bufferForReading(int size);

    /**
     * @return the least free space a buffer should have for a read to be worth making
     */
    int minimumReadBufferSize();

    /**
     * Request to close the channel inbound. When the request is selected
     * the {@code onAccepted} runnable has to be executed inside the selection
     * loop and the channel inbound must be closed.
     * <p>
     * This method must be called only in the multiplexer context and the
     * supplied {@code onAccepted} runnable will be executed in the multiplexer
     * as well.
     *
     * @param executor the multiplexer executor
     * @param onAccepted a runnable to be executed in the selection loop
     */
    @MultiplexerOnly
    void nonBlockingCloseInbound(
        MultiplexerExecutor executor,
        Runnable onAccepted);
}
