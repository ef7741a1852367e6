package com.dortaria.diffusion.utils.bytebuffer;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A growable pool of direct ByteBuffers of varying sizes. This class manages a set of
 * pools for ByteBuffers which are power-of-two sized. Callers are
 * provided with buffers <em>no less than</em> the requested size.
 *
 * <h3>Usage</h3>
 * Buffers are requested with <em>at least</em> a given capacity. As the returned capacity may be in
 * excess, callers can use the capacity given, not what was
 * originally requested.
 * <pre>
 * ByteBuffer buffer = pool.provide(capacity); // buffer.capacity() >= capacity
 *
 * for (;;) {
 *    buffer.clear();
 *    read(buffer);
 *    buffer.flip();
 *    write(buffer);
 * }
 *
 * pool.release(buffer);
 * </pre>
 */
@NotThreadSafe
class ByteBufferPoolImpl implements ManagedByteBufferPool {
    private static final Logger LOG = I18nLogger.getLogger(ByteBufferPoolImpl.class);

    /**
     * The suggested default configuration.
     */
    static final Parameters BUFFER_POOL_DEFAULTS = new Parameters();

    /**
     * Pools by slot.
     */
    private final Pool[] pools = new Pool[Integer.SIZE];
    private final Parameters parameters;
    private final Account account = new Account();
    /**
     * destroy() can be reached both directly and from finalize(); the compare-and-set lets only
     * the first call free anything.
     */
    private final AtomicBoolean destroyed = new AtomicBoolean();

    /**
     * Global accountancy, e.g., for leaks and strays.
     */
    static final Account GLOBAL_ACCOUNT = new Account();

    /**
     * Whether to account at the global level. If not, {@link #GLOBAL_ACCOUNT} is not updated.
     */
    static final boolean GLOBAL_POOL_ACCOUNTING = Boolean.getBoolean("diffusion.global_pool_accounting");

    /**
     * Main constructor. Does not allocate.
     *
     * @param parameters the buffer pool parameters.
     */
    ByteBufferPoolImpl(Parameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Allocates a direct ByteBuffer and accounts for it.
     *
     * @param capacity the buffer capacity to be allocated.
     * @return a new direct buffer.
     */
    private ByteBuffer allocate(int capacity) {
        // Counted before the allocation, so the global and per-pool counts move together with each
        // buffer created here.
        if (GLOBAL_POOL_ACCOUNTING) {
            GLOBAL_ACCOUNT.allocate();
        }

        account.allocate();

        return ByteBuffer.allocateDirect(capacity);
    }

    /**
     * Re-uses a pooled buffer or allocates a new one.
     *
     * @param minimumCapacity the minimum capacity required.
     * @return a direct buffer of at least the required capacity.
     */
    @Override
    public ByteBuffer provide(int minimumCapacity) {
        // poll() creates the slot's pool on first use, so a later release() of a buffer of this
        // slot's capacity has a pool to go back into.
        ByteBuffer existing = poll(minimumCapacity);
        if (existing != null) {
            return existing;
        }

        // The buffer gets the full slot capacity, not the requested size. This lets release() find
        // the same slot again from buffer.capacity().
        ByteBuffer allocated = allocate(poolCapacityFor(slotFor(parameters.capacityFor(minimumCapacity))));

        if (LOG.isTraceEnabled()) {
            LOG.trace("provide({}) allocated {}", minimumCapacity, allocated);
        }

        return allocated;
    }

    /**
     * Takes a pooled buffer of at least the capacity required, if there is one.
     *
     * @param minimumCapacity the capacity required.
     * @return a direct ByteBuffer, or <code>null</code> if none is pooled.
     */
    final protected ByteBuffer poll(int minimumCapacity) {
        Pool pool = ensurePool(slotFor(parameters.capacityFor(minimumCapacity)));
        ByteBuffer result = pool.poll();

        if (LOG.isTraceEnabled()) {
            LOG.trace("poll({}) -> {} from {}", minimumCapacity, result, this);
        }

        return result;
    }

    /**
     * Reverse of {@link #poll(int)}.
     *
     * @param buffer an offered ByteBuffer.
     * @return true if the buffer was taken back into a pool.
     */
    final protected boolean offer(ByteBuffer buffer) {
        assert buffer.isDirect(): buffer;

        // offer() never creates a pool. A buffer whose slot was never polled here is refused, and
        // release() frees it.
        Pool existing = pools[slotFor(buffer.capacity())];

        LOG.trace("offer({}) to {}", buffer, this);

        if (existing != null) {
            return existing.offer(buffer);
        }

        return false;
    }

    /**
     * Puts back the buffer given following {@link #provide(int)}. Buffers that cannot be pooled are freed.
     *
     * @param buffer The direct buffer to release.
     */
    @Override
    public final void release(ByteBuffer buffer) {
        // Non-direct buffers are ignored: they are not pooled, not freed and not counted.
        if (buffer.isDirect()) {
            if (!offer(buffer)) {
                LOG.trace("discarded {}", buffer);
                // The buffer's memory is gone after this call; the caller must not touch it again.
                FreeDirectByteBuffer.freeDirectBuffer(buffer);

                account.freed();

                if (GLOBAL_POOL_ACCOUNTING) {
                    GLOBAL_ACCOUNT.freed();
                }
            }
        }
    }

    /**
     * Returns the pool for the slot given.
     *
     * @param slot a "slot".
     * @return the corresponding pool, may be created.
     */
    private Pool ensurePool(int slot) {
        Pool existing = pools[slot];
        if (existing != null) {
            return existing;
        }

        // The new pool allocates getInitialPerCapacity() buffers up front, so the first poll of a
        // slot can already hit.
        Pool newPool = new Pool(poolCapacityFor(slot));

        pools[slot] = newPool;

        return newPool;
    }

    /**
     * Returns the index to the highest bit set in <code>capacity - 1</code>.
     *
     * @param capacity the capacity required.
     * @return the slot (0 -- 31).
     */
    private static int slotFor(int capacity) {
        // Holds for any request, including 0 or negative, because capacityFor() never returns less
        // than the minimum capacity, and that minimum is at least 1.
        assert capacity > 0: capacity;

        return DiffusionMath.highestBit(capacity - 1);
    }

    /**
     * Returns the buffer capacity of a slot.
     *
     * @param slot a slot index.
     * @return <code>2<sup>slot</sup></code>, or {@link Integer#MAX_VALUE} for the last slot.
     */
    static int poolCapacityFor(int slot) {
        // Slot 10 gives 1024. Slot 31 is capped at Integer.MAX_VALUE because 1 << 31 overflows to
        // Integer.MIN_VALUE.
        return slot == Integer.SIZE - 1? Integer.MAX_VALUE: 1 << slot;
    }

    /**
     * Destroys this pool, e.g., frees direct buffers.
     */
    public final void destroy() {
        if (destroyed.compareAndSet(false, true)) {
            LOG.trace("destroying {}", this);

            // Only buffers sitting in the pools are freed; buffers still held by callers are not.
            for (Pool pool: pools) {
                if (pool != null) {
                    pool.destroy();
                }
            }

            LOG.trace("destroyed  {}", this);
        }
    }

    /**
     * Produces a half-decent toString().
     *
     * @return a short descriptor of this pool.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(256);
        sb.append(parameters.getName())
          .append('[')
          .append(account);

        for (Pool p: pools) {
            if (p != null) {
                sb.append(' ').append(p);
            }
        }

        sb.append(']');

        return sb.toString();
    }

    /**
     * A sub-pool for a given chunk size.
     */
    @NotThreadSafe
    private final class Pool {

        /**
         * The common capacity of the buffers.
         */
        private final int capacity;
        /**
         * The pooled buffers (LIFO in effect).
         */
        private final Deque<ByteBuffer> stack;
        /**
         * How many times was the given stack used.
         */
        private long cacheHits;
        /**
         * A miss is a poll on an empty stack.
         */
        private long cacheMisses;
        /**
         * Counts offers refused because the stack was full; the caller then frees those buffers.
         */
        private long dropped;

        /**
         * Main constructor.
         *
         * @param capacity the pool capacity.
         */
        Pool(int capacity) {
            this.capacity = capacity;

            // Preallocated buffers go through allocate(), so they are counted like any other
            // allocation.
            int initialBuffers = parameters.getInitialPerCapacity();
            stack = new ArrayDeque<>(initialBuffers);

            for (int i = 0; i < initialBuffers; i++) {
                stack.add(allocate(capacity));
            }

            LOG.trace("allocated ({})", this);
        }

        /**
         * Takes the most recently pooled buffer.
         *
         * @return a ByteBuffer, may be <code>null</code>.
         */
        ByteBuffer poll() {
            // poll() and push() both work at the head of the deque, so the last buffer returned is
            // the first reused.
            ByteBuffer buffer = stack.poll();

            if (buffer != null) {
                cacheHits++;

                return buffer;
            }

            cacheMisses++;

            return null;
        }

        /**
         * Offers an already allocated buffer back to the pool.
         *
         * @param buffer the buffer to be offered.
         * @return true if the pool has accepted the buffer back.
         */
        boolean offer(ByteBuffer buffer) {
            assert capacity == buffer.capacity(): buffer;

            // A maximum of Integer.MAX_VALUE means no practical limit; a maximum of 0 means
            // nothing is ever kept.
            if (stack.size() < parameters.getMaximumPerCapacity()) {
                // Resets position and limit so the next caller gets limit == capacity. The
                // contents are not zeroed.
                buffer.clear();

                stack.push(buffer);

                return true;
            }

            dropped++;

            return false;
        }

        /**
         * Purges any buffers kept in the stack
         */
        void destroy() {
            LOG.trace("destroy({})", this);

            // Every buffer freed here is counted in this pool's account and, if enabled, in the
            // global one.
            for (ByteBuffer buffer = stack.poll(); buffer != null; buffer = stack.poll()) {
                FreeDirectByteBuffer.freeDirectBuffer(buffer);

                if (GLOBAL_POOL_ACCOUNTING) {
                    GLOBAL_ACCOUNT.freed();
                }

                account.freed();
            }
        }

        /**
         * Prettifies the internals.
         *
         * @return a prettified form of the internals.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(128);

            sb.append("Pool(");
            // Integer division, e.g. 4096 shows as "4k", and the last slot shows as "2097151k".
            if (capacity < 1024) {
                sb.append(capacity).append(' ');
            } else {
                sb.append(capacity / 1024).append("k ");
            }

            sb.append(stack.size())
                .append('/')
                .append(parameters.getMaximumPerCapacity() == Integer.MAX_VALUE? "unlimited": Integer.toString(parameters
                    .getMaximumPerCapacity()))
                .append(' ')
                .append(cacheHits)
                .append('/')
                .append(cacheMisses)
                .append('/')
                .append(dropped)
                .append(')');

            return sb.toString();
        }
    }

    /**
     * Parameters for a pool.
     */
    @Immutable
    public static final class Parameters {
        private final int initialPerCapacity;
        private final int maximumPerCapacity;
        private final int minimumCapacity;
        private final String name;

        /**
         * Default constructor.
         */
        private Parameters() {
            // Defaults: nothing preallocated, no limit per slot, and a minimum capacity of 1.
            this(0, Integer.MAX_VALUE, 1, "ByteBufferPoolImpl");
        }

        /**
         * Internal constructor used to create copies.
         */
        private Parameters(int initialPerCapacity, int maximumPerCapacity, int minimumCapacity, String name) {
            this.initialPerCapacity = initialPerCapacity;
            this.maximumPerCapacity = maximumPerCapacity;
            this.minimumCapacity = minimumCapacity;
            this.name = name;
        }


        /**
         * Sets the minimum capacity for all buffers returned or added to the pool.
         *
         * @param capacity the minimum capacity to use.
         * @return a copy of the parameters with the capacity changed.
         */
        public Parameters minimumCapacity(int capacity) {
            // Clamped to at least 1 so that slotFor() always receives a positive capacity.
            return new Parameters(initialPerCapacity, maximumPerCapacity, Math.max(1, capacity), name);
        }

        /**
         * Sets the initial buffer count for each pool.
         *
         * @param count the initial buffer count for each pool.
         * @return a copy of the parameters with the initialPerCapacity changed.
         */
        public Parameters initialPerCapacity(int count) {
            return new Parameters(count, maximumPerCapacity, minimumCapacity, name);
        }

        /**
         * Sets the maximum count for each pool.
         *
         * @param count the maximum count.
         * @return a copy of the parameters with the maximumPerCapacity changed.
         */
        public Parameters maximumPerCapacity(int count) {
            return new Parameters(initialPerCapacity, count, minimumCapacity, name);
        }

        /**
         * Sets the name of the buffer pool.
         *
         * @param myname the name of the buffer pool.
         * @return a copy of the parameters with the name changed.
         */
        public Parameters name(String myname) {
            return new Parameters(initialPerCapacity, maximumPerCapacity, minimumCapacity, myname);
        }

        /**
         * @return the initial buffer count for each pool.
         */
        int getInitialPerCapacity() {
            return initialPerCapacity;
        }

        /**
         * @return the maximum buffer count for each pool.
         */
        int getMaximumPerCapacity() {
            return maximumPerCapacity;
        }

        /**
         * @return the name of the buffer pool.
         */
        String getName() {
            return name;
        }

        /**
         * The defined minimum capacity.
         *
         * @param capacityRequested the pool capacity requested from the client.
         * @return the capacity to use in the pool.
         */
        int capacityFor(int capacityRequested) {
            // For example, with a minimum of 64 a request for 10 becomes 64, and a request for 100
            // stays 100.
            return Math.max(capacityRequested, minimumCapacity);
        }
    }

    @Override
    public final Statistics statistics() {
        // This is the live account, not a copy; its counts keep changing as the pool is used.
        return account;
    }

    /**
     * Finaliser destroys pools that haven't been destroyed.
     */
    @Override
    protected void finalize() throws Throwable {
        // Safe to repeat after an explicit destroy(), because the destroyed flag stops a second
        // pass.
        destroy();

        super.finalize();
    }

    /**
     * Some accountancy for statistics.
     */
    @ThreadSafe
    static final class Account implements Statistics {
        /**
         * Atomic because GLOBAL_ACCOUNT is updated by every pool from any thread, and statistics
         * are read from other threads.
         */
        private final AtomicLong allocated;
        private final AtomicLong freed;

        private void allocate() {
            allocated.incrementAndGet();
        }

        private void freed() {
            freed.incrementAndGet();
        }

        long getAllocated() {
            return allocated.get();
        }

        long getFreed() {
            return freed.get();
        }

        private Account(long alloc, long free) {
            allocated = new AtomicLong(alloc);
            freed = new AtomicLong(free);
        }

        private Account() {
            this(0L, 0L);
        }

        @Override
        public Statistics add(Statistics acc) {
            // Only another Account is accepted; any other Statistics type throws
            // ClassCastException. Both operands are left unchanged.
            Account toadd = (Account)acc;

            return new Account(allocated.get() + toadd.getAllocated(), freed.get() + toadd.getFreed());
        }

        @Override
        public long delta() {
            // For example, +10,-7 gives 3 buffers not yet freed, whether pooled or held by
            // callers.
            return allocated.get() - freed.get();
        }

        /**
         * Prettifies the accountancy
         */
        @Override
        public String toString() {
            return '+' + allocated.toString() + ",-" + freed.toString();
        }
    }
}
