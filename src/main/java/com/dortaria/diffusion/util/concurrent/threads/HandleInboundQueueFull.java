/*
 * Deals with an execution thread whose queue refused a task. It logs the thread and the current
 * queue depth, then blocks the submitting thread until the queue accepts the task, which holds
 * producers back until the consumer catches up.
 */
package com.dortaria.diffusion.util.concurrent.threads;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;

/**
 * Handle the situation where an inbound queue is full.
 *
 */
public enum HandleInboundQueueFull implements ExecutionPoolImpl.QueueFullHandler {

    INSTANCE;

    private static final Logger LOG = I18nLogger.getLogger(HandleInboundQueueFull.class);

    @Override
    public void handleQueueFull(
        final Runnable task,
        final BlockingQueue<Runnable> queue,
        final Thread thread) {

        if (LOG.isErrorEnabled()) {
            LOG.error("THREADS_INBOUND_QUEUE_FULL", thread, queue.size());
        }

        // Block until the queue has space for the task
        try {
            queue.put(task);
        }
        catch (final InterruptedException e) {
            // If the wait is interrupted, the task is never queued, and the interrupt reaches the
            // execute caller as an unchecked exception.
            throw new DiffusionInterruptedException(e);
        }
    }
}
