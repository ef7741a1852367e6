/*
 * Adds optional allocation tracing to the thread-safe pool, whose sizes come from system
 * properties. When tracing is on, provide records a stack trace for each buffer handed out,
 * release removes it, and dispose logs every trace still held before destroying the pools.
 */
package com.dortaria.diffusion.utils.bytebuffer;

import org.picocontainer.Disposable;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains a client buffer pool that is safe for use by multiple threads.
 *
 */
@ThreadSafe
public final class ClientByteBufferPoolImpl extends ThreadSafeBufferPool implements Disposable {

    /**
     * By default each thread keeps one buffer per capacity, and the shared pool keeps up to 128.
     */
    private static final int PER_THREAD_INITIAL = Integer.getInteger("diffusion.buffers.thread.initial", 1);
    private static final int PER_THREAD_MAXIMUM = Integer.getInteger("diffusion.buffers.thread.maximum", 1);
    private static final int SHARED_MAXIMUM = Integer.getInteger("diffusion.buffers.shared.maximum", 128);

    private static final boolean ALLOCATION_TRACING =
        Boolean.getBoolean("diffusion.buffers.client.allocation_tracing");

    /**
     * Public constructor.
     */
    public ClientByteBufferPoolImpl() {
        // A minimum capacity of 0 is raised to 1 by Parameters.minimumCapacity.
        super(PER_THREAD_INITIAL, PER_THREAD_MAXIMUM, SHARED_MAXIMUM, 0, "ClientBufferPool");
    }

    @Override
    public void dispose() {
        if (ALLOCATION_TRACING) {
            // Iterating a synchronized map's view needs its lock, or concurrent provide or release
            // calls could break the loop.
            synchronized (stacks) {
                for (Throwable e: stacks.values()) {
                    LOG.warn("Unreleased allocation", e);
                }
            }
        }

        super.destroy();
    }

    private static final Logger LOG = LoggerFactory.getLogger(ClientByteBufferPoolImpl.class);

    /**
     * Map of stack traces for held buffers where {@link #ALLOCATION_TRACING} is enabled.
     */
    private final Map<ByteBuffer, Throwable> stacks =
        ALLOCATION_TRACING ? Collections.synchronizedMap(new IdentityHashMap<ByteBuffer, Throwable>()) : null;

    @Override
    public ByteBuffer provide(int capacity) {
        ByteBuffer buff = super.provide(capacity);
        if (ALLOCATION_TRACING) {
            // The map is identity-keyed because ByteBuffer equality compares remaining content, so
            // distinct buffers could collide.
            stacks.put(buff, new Throwable().fillInStackTrace());
        }

        return buff;
    }

    @Override
    public void release(ByteBuffer buffer) {
        // Non-direct buffers are skipped because the superclass also ignores them on release.
        if (ALLOCATION_TRACING && stacks.remove(buffer) == null && buffer.isDirect()) {
            LOG.warn("Could not find allocation for {}", buffer);
        }

        super.release(buffer);
    }
}
