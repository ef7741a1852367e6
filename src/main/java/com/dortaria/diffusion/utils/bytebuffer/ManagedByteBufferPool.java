package com.dortaria.diffusion.utils.bytebuffer;

/**
 * This extends a byte buffer pool for status investigations.
 */
public interface ManagedByteBufferPool extends DirectByteBufferPool {
    /**
     * The interface to use instead of fields.
     */
    interface Statistics {
        /**
         * Returns a new combined total and leaves both inputs unchanged.
         */
        Statistics add(Statistics other);

        /**
         * The value returned is the all of the allocated buffers, minus the ones freed. Ideally,
         * this should <em>naturally</em> balance-out at 0.
         *
         * @return the accounting imbalance.
         */
        long delta();
    }

    /**
     * Exposes statistics for use by admin tooling.
     * @return the allocation statistics for this pool.
     */
    Statistics statistics();
}
