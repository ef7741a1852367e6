package com.dortaria.diffusion.util.concurrent.threads;

import org.picocontainer.Disposable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Client implementation of {@link CommonThreadPools}.
 */
@ThreadSafe
public final class CommonThreadPoolsImpl implements CommonThreadPools, Disposable {

    /**
     * At least two threads: a session opened asynchronously blocks one background thread, while
     * the timeout of its handshake is scheduled on the same pool.
     */
    private static final int BACKGROUND_POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors());

    /**
     * One thread per inbound pool, so all inbound events of a pool are handled in order.
     */
    private static final int INBOUND_POOL_SIZE = 1;
    /**
     * 128 * 1024 = 131,072 tasks may wait in each inbound pool's queue.
     */
    private static final int INBOUND_QUEUE_SIZE = 128 * 1024;
    private static final String DEFAULT_INBOUND_POOL = "Inbound";

    private final ScheduledThreadPoolExecutor backgroundThreadPool = new LoggingExecutorFactory()
        .newScheduledExecutorService("Background", BACKGROUND_POOL_SIZE, new ThreadFactoryImpl("Background"));

    @GuardedBy("inboundThreadPools")
    private final Map<String, ExecutionPoolImpl> inboundThreadPools = new HashMap<>();

    @Override
    public ScheduledExecutorService getBackgroundThreadPool() {
        return backgroundThreadPool;
    }

    /**
     * Each name gets its own pool, created and started on first use.
     */
    @Override
    public ExecutionPool getInboundThreadPool(String name) {
        // Lookup, creation and start happen under one lock. Two callers asking for the same name
        // get the same started pool, and only one pool is created for it.
        synchronized (inboundThreadPools) {
            return inboundThreadPools.computeIfAbsent(name, n -> {
                final ExecutionPoolImpl pool =
                    new ExecutionPoolImpl(n, INBOUND_POOL_SIZE, INBOUND_QUEUE_SIZE, HandleInboundQueueFull.INSTANCE);
                pool.start();
                return pool;
            });
        }
    }

    @Override
    public ExecutionPool getDefaultInboundThreadPool() {
        return getInboundThreadPool(DEFAULT_INBOUND_POOL);
    }

    /**
     * Disposed after every component that uses the pools has stopped. Queued tasks are dropped.
     */
    @Override
    public void dispose() {
        // shutdownNow interrupts running background tasks and discards the queued ones.
        backgroundThreadPool.shutdownNow();
        synchronized (inboundThreadPools) {
            // Pools are stopped under the lock, so no new pool can be added while the map is being
            // emptied.
            inboundThreadPools.values().forEach(ExecutionPoolImpl::stop);
            inboundThreadPools.clear();
        }
    }
}
