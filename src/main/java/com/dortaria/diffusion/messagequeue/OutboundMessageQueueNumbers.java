package com.dortaria.diffusion.messagequeue;

/**
 * Sizes of an outbound message queue. These are presumed to be number of messages unless stated otherwise.
 *
 */
public interface OutboundMessageQueueNumbers {
    /**
     * @return the current size of the queue
     */
    int size();

    /**
     * @return the highest level recorded by this queue since creation
     */
    int getLargestSize();

    /**
     * @return the highest level this queue is allowed to be
     */
    int getMaximumSize();

    /**
     * @return the current sequence
     */
    int getSequence();
}
