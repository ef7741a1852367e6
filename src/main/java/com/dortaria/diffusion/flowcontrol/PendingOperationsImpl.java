/*
 * Keeps a shared count of pending operations in one atomic integer, so threads can increment,
 * decrement and read it without locking.
 */
package com.dortaria.diffusion.flowcontrol;

import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * A thread safe implementation of {@link PendingOperations}.
 *
 */
@ThreadSafe
public final class PendingOperationsImpl implements PendingOperations {
    /**
     * No floor is enforced, so more decrements than increments leave the count negative.
     */
    private final AtomicInteger pendingOperationCount = new AtomicInteger();

    @Override
    public void increment() {
        pendingOperationCount.incrementAndGet();
    }

    @Override
    public void decrement() {
        pendingOperationCount.decrementAndGet();
    }

    @Override
    public int getCount() {
        return pendingOperationCount.get();
    }
}
