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
     * Has no Javadoc; only its name indicates registration with the selector for read events.
     */
    void registerForRead();

    /**
     * Has no Javadoc; the name and the size parameter suggest a buffer of the requested size for
     * the next read.
     */
    ByteBuffer bufferForReading(int size);

    /**
     * Has no Javadoc; the name alone suggests the least buffer size a read should use.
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
