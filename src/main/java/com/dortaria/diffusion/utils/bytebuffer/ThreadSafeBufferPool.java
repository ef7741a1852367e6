package com.dortaria.diffusion.utils.bytebuffer;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of a thread-safe bytebuffer pool.
 *
 * It uses a single ThreadLocal ByteBufferPoolImpl per thread and backs this with a single ByteBufferPoolImpl for the
 * 'non-local' cases. It also accounts the number of buffers allocated in and freed by each thread.
 *
 */
@ThreadSafe
public class ThreadSafeBufferPool implements ManagedByteBufferPool {

    private static final Logger LOG = I18nLogger.getLogger(ThreadSafeBufferPool.class);

    /**
     * The thread local instances.
     */
    private final FastThreadLocal<ByteBufferPoolImpl> threadLocalPools;

    /**
     * The shared instance to which thread-local pools can offload.
     */
    @GuardedBy("sharedPool")
    private final ByteBufferPoolImpl sharedPool;

    /**
     * All the threadlocal pools to have been assigned. These may have been allocated in threads that are now terminated.
     */
    @GuardedBy("sharedPool")
    private final Set<ByteBufferPoolImpl> allThreadLocalPools = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * The statistics of thread-local pools that have been collected.
     */
    @GuardedBy("sharedPool")
    private final Set<Statistics> collectedStats = new HashSet<>();

    /**
     * This pool name.
     */
    private final String poolName;

    /**
     * Main constructor.
     * @param perThreadInitial the initial buffer count per capacity of each thread-local pool
     * @param perThreadMaximum the maximum buffer count per capacity of each thread-local pool
     * @param sharedMaximum the maximum buffer count per capacity of the shared pool
     * @param minimumBufferCapacity the minimum capacity of the buffers provided
     * @param name the pool name
     */
    public ThreadSafeBufferPool(int perThreadInitial, int perThreadMaximum,
                                int sharedMaximum, int minimumBufferCapacity, String name) {
        this.poolName = name;

        // The shared pool preallocates nothing; it creates buffers only when a thread-local poll
        // and a shared poll both miss.
        sharedPool = new ByteBufferPoolImpl(
            ByteBufferPoolImpl.BUFFER_POOL_DEFAULTS.maximumPerCapacity(sharedMaximum)
                                .minimumCapacity(minimumBufferCapacity).name(name + "[shared]"));

        // Each created threadlocal ByteBufferPoolImpl is added to a set.
        // This is expected to stay small as the number of threads that
        // access buffers will be restricted.
        // Entries are accessed only within a synchronized block on
        // the shared pool and can be removed from the set when the
        // underlying thread terminates.
        //
        threadLocalPools = FastThreadLocal.withInitial(
            () -> new AccountingSafeByteBufferPoolImpl(
                ByteBufferPoolImpl.BUFFER_POOL_DEFAULTS.initialPerCapacity(perThreadInitial)
                                    .maximumPerCapacity(perThreadMaximum)
                                    .minimumCapacity(minimumBufferCapacity)
                                    .name(name + "[" + Thread.currentThread().getName() + "]")));
    }

    @Override
    public ByteBuffer provide(int capacity) {

        LOG.trace("{}.provide({})", poolName, capacity);

        // Only a poll, never an allocation. New buffers are always created and counted by the
        // shared pool, except for each thread's preallocated ones.
        ByteBuffer fromThread = threadLocalPools.get()
                                                .poll(capacity);

        if (fromThread != null) {
            return fromThread;
        }

        // Get from the shared pool
        ByteBufferPoolImpl sp = sharedPool;
        // ByteBufferPoolImpl is not thread-safe, so every access to the shared pool holds its
        // lock.
        synchronized (sp) {
            return sp.provide(capacity);
        }
    }

    @Override
    public void release(ByteBuffer buffer) {

        LOG.trace("{}.release({})", poolName, buffer);

        if (buffer.isDirect()) {
            // Try the thread's pool first.
            if (!threadLocalPools.get()
                                 .offer(buffer)) {

                ByteBufferPoolImpl sp = sharedPool;
                synchronized (sp) {
                    // The shared pool either keeps the buffer or frees it when its slot is full.
                    sp.release(buffer);
                }
            }
        }
    }

    /**
     * For test.
     *
     * @return the thread-local pools.
     */
    FastThreadLocal<ByteBufferPoolImpl> getThreadLocalPools() {
        return threadLocalPools;
    }

    /**
     * Destroys the shared pool and all the thread-local pools.
     */
    public final void destroy() {
        // This must be synchronised on the shared pool to ensure any in-flight
        // finalizers are complete.
        //
        ByteBufferPoolImpl sp = sharedPool;
        synchronized (sp) {
            traceStatistics("beforeDestroy");
            // Pools of threads whose pools have already been collected are gone from this weak
            // set; their counts survive in collectedStats.
            for (ByteBufferPoolImpl pool: allThreadLocalPools) {
                pool.destroy();
            }
            sp.destroy();
            traceStatistics("afterDestroy");
        }
    }

    private void traceStatistics(String when) {
        if (LOG.isTraceEnabled()) {
            LOG.trace("{}({}), globals={}]",
                      when,
                      this,
                      ByteBufferPoolImpl.GLOBAL_ACCOUNT);
        }
    }

    @Override
    public Statistics statistics() {
        // Take lock for allThreadLocalPools.
        ByteBufferPoolImpl sp = sharedPool;
        synchronized (sp) {
            // If there are no other pools this returns the shared pool's live Account; otherwise
            // add() builds a new total.
            Statistics stats = sp.statistics();

            for (ByteBufferPoolImpl pool: allThreadLocalPools) {
                stats = stats.add(pool.statistics());
            }

            for (Statistics collected: collectedStats) {
                stats = stats.add(collected);
            }

            return stats;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(39);

        ByteBufferPoolImpl sp = sharedPool;
        synchronized (sp) {
            sb.append(poolName)
              .append('[')
              .append(sp.statistics())
              .append(", ")
              .append(allThreadLocalPools.size())
              .append(" threads: ");

            for (ByteBufferPoolImpl pool: allThreadLocalPools) {
                sb.append('[').append(pool.statistics()).append(']');
            }

            sb.append(", ")
              .append(collectedStats.size())
              .append(" collected threads: ");

            for (Statistics collected: collectedStats) {
                sb.append('[').append(collected).append(']');
            }
        }

        return sb.toString();
    }

    /**
     * A buffer pool that aggregates its statistics with the parent pool when collected.
     */
    private final class AccountingSafeByteBufferPoolImpl extends ByteBufferPoolImpl {
        /**
         * Main constructor.
         *
         * @param parameters the pool parameters
         */
        private AccountingSafeByteBufferPoolImpl(ByteBufferPoolImpl.Parameters parameters) {
            super(parameters);

            // The set is guarded by the shared pool's lock. Weak entries mean the set alone does
            // not keep a pool reachable.
            synchronized (sharedPool) {
                allThreadLocalPools.add(this);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // Keep this pool's allocated and freed counters for the parent's statistics.

            synchronized (sharedPool) {
                // This stores the live Account object, so the frees done by the following
                // destroy() are still counted in it.
                collectedStats.add(super.statistics());
            }

            super.finalize();
        }
    }
}
