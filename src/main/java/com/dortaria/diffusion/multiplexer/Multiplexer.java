package com.dortaria.diffusion.multiplexer;

/**
 * Minimal interface for communication with a multiplexer.
 */
public interface Multiplexer {

    /**
     * Enqueue an event on a multiplexer event queue.
     *
     * @param message the event.
     */
    void enqueueEvent(MultiplexerEvent<?> message);

    /**
     * If the current thread is not the multiplexer thread, then run a task directly.
     * If the current thread is the multiplexer thread, then enqueue the task.
     * In either case, the task will be run at the earliest opportunity.
     *
     * @param task The task to run.
     */
    void dispatchInNonMultiplexerThread(Runnable task);

}
