package com.dortaria.diffusion.timeout;

/**
 * A very lightweight mechanism for cancelling a deferred scheduled task.
 *
 *
 */
@FunctionalInterface
public interface Cancellable {

    /**
     * A Cancellable which does nothing, for use where a task is not required.
     */
    Cancellable NONE = () -> { };

    /**
     * Initiate cancellation of the task.
     */
    void cancel();
}
