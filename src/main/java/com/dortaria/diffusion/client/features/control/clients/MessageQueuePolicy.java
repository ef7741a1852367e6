package com.dortaria.diffusion.client.features.control.clients;

/**
 * The policy of a session's outbound message queue.
 */
public interface MessageQueuePolicy {

    /**
     * @return true if the queue is conflated
     */
    boolean isConflated();
}
