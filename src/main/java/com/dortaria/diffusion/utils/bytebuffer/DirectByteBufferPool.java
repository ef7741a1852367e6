package com.dortaria.diffusion.utils.bytebuffer;

import java.nio.ByteBuffer;

/**
 * A minimal interface for direct {@link ByteBuffer} instances pooling.
 *
 */
public interface DirectByteBufferPool {
    /**
     * @param capacity the minimal capacity
     * @return a {@link ByteBuffer} instance with a capacity of at least {@code capacity}
     * and a limit equals to the capacity.
     * <p/>
     * In order to optimize memory usage, the returned buffer should be
     * {@link #release(ByteBuffer)} when no longer needed.
     */
    ByteBuffer provide(int capacity);

    /**
     * The method is expected to be called upon completion of using {@code buffer}
     * obtained via {@code provide} method.
     * @param buffer a {@link ByteBuffer} instance to release
     */
    void release(ByteBuffer buffer);
}
