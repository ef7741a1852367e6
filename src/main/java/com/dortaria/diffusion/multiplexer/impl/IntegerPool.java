/*
 * Issues integers from 0 up to and including maximum, reusing returned ones: allocate takes the
 * latest recycled value first and only otherwise raises peak to issue a fresh one.
 */
package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

import java.util.ArrayDeque;
import java.util.Deque;

import net.jcip.annotations.NotThreadSafe;

/**
 * Pool of integer values from 0 up to a maximum.
 * <p>
 * Allows them to be recycled.
 * <p>
 * Not thread safe.
 */
@NotThreadSafe
/*package*/ final class IntegerPool extends CacheLinePadding {

    private final int maximum;
    private final Deque<Integer> recycled = new ArrayDeque<>();
    private int peak = -1;

    IntegerPool(int max) {
        this.maximum = max;
    }

    public int getMaximum() {

        return maximum;
    }

    public int getPeak() {

        return peak;
    }

    public int allocate() throws PoolExhaustedException {

        Integer r = recycled.poll();
        if (r != null) {
            return r;
        }
        // With maximum 2, fresh values are 0, 1 and 2; once peak is 2 and nothing is recycled, the
        // next call throws.
        if (peak >= maximum) {
            throw new PoolExhaustedException(maximum + " values allocated");
        }
        ++peak;
        return peak;
    }

    public void recycle(int returned) {

        // push and poll both work at the deque's head, so recycled values are reused last-in,
        // first-out.
        recycled.push(returned);
    }

    /**
     * Signal exhausted pool.
     */
    public static final class PoolExhaustedException extends DiffusionRuntimeException {

        private static final long serialVersionUID = 6146619916915400680L;

        private PoolExhaustedException(String message) {

            super(message);
        }
    }
}
