package com.dortaria.diffusion.flowcontrol;

/**
 * Represents a count of pending operations.
 *
 */
public interface PendingOperations {
    /**
     * Increments the count by one, when an operation is pending.
     */
    void increment();

    /**
     * Decrements the count by one, when the operation has finished.
     */
    void decrement();

    /**
     * Gets the number of pending operations.
     *
     * @return the number of pending operations
     */
    int getCount();
}
