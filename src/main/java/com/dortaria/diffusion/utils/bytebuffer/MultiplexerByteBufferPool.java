package com.dortaria.diffusion.utils.bytebuffer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import net.jcip.annotations.NotThreadSafe;

/**
 * This pool is destined to use with the multiplexer.
 *
 */
@NotThreadSafe
public final class MultiplexerByteBufferPool extends ByteBufferPoolImpl {
    /**
     * These fields are never read; they add 120 bytes to each instance, and the annotation
     * silences the unused-field warning.
     */
    @SuppressFBWarnings({ "UUF_UNUSED_FIELD" })
    long p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11, p12, p13, p14, p15;

    /**
     * The main constructor.
     */
    public MultiplexerByteBufferPool() {
        // Default parameters: nothing preallocated, no per-slot limit, and a minimum capacity of
        // 1.
        super(BUFFER_POOL_DEFAULTS.name("MultiplexerBufferPool"));
    }
}
