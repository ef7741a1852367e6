package com.dortaria.diffusion.util.concurrent.threads;

/**
 * Generic queue-based task executor for ensuring serialisation of event processing.
 * Provides {@link FastThreadLocal}
 *
 */
public interface ExecutionPool {

    /**
     * Execute the task, the thread to use will be selected based on the affinity key.
     *
     * @param affinityKey e.g. session ID
     * @param task to execute in-order with events with the same affinity key
     */
    void execute(Object affinityKey, Runnable task);
}
