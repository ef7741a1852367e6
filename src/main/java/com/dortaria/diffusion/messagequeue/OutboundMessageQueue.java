package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * Message queue for outbound messages on a message channel.
 *
 */
public interface OutboundMessageQueue extends OutboundMessageQueueNumbers, Iterable<Message> {
    /**
     * Result of queueing messages.
     */
    enum QueueResult {
        ACCEPTED,
        /**
         * QUEUE_FULL still means the message was added, so the caller must decide what to do with
         * an over-full queue.
         */
        QUEUE_FULL;
    }

    /**
     * Add a message to the back of the queue.
     *
     * @param message not null
     * @return if message accepted by the queue
     */
    @MultiplexerOnly
    QueueResult queue(Message message);

    /**
     * Remove a message from the front of the queue.
     *
     * @return message at front of queue, or null if queue is empty
     */
    @MultiplexerOnly
    Message poll();

    /**
     * Retrieve, but do not remove, a message from the front of the queue.
     *
     * @return message at front of queue, or {@code null} if queue is empty
     */
    @MultiplexerOnly
    Message peek();

    /**
     * Reconfigure the queue
     *
     * @param configuration not null
     */
    @MultiplexerOnly
    void reconfigure(OutboundQueueConfiguration configuration);

    /**
     * Remove all messages from the queue
     */
    @MultiplexerOnly
    void clear();

    /**
     * Determine if the queue has capacity to have the specified message added to it.
     * @param message not null
     * @return true if the queue has spare capacity to add the message reference, false otherwise.
     */
    @MultiplexerOnly
    boolean hasCapacityFor(Message message);

    /**
     * @return if there are messages in the queue
     */
    @MultiplexerOnly
    boolean hasAvailableMessages();

    /**
     * @return single-line string with useful details of queue status
     */
    @MultiplexerOnly
    String createSummary();

    /**
     * @return a word or phrase describing what is lost if this queue overflows
     */
    String describeOverflow();

    /**
     * @return how many bytes are currently stored on this queue
     */
    @MultiplexerOnly
    long bytesQueued();

    /**
     * @return {@code true} if sending of queued messages may be delayed
     */
    @MultiplexerOnly
    boolean canDelaySend();

    /*
     * ==========
     * Sequences
     * ==========
     */

    /**
     * Set the sequence number.
     *
     * @param sequence the new sequence number
     */
    @MultiplexerOnly
    void setSequence(int sequence);

    /**
     * @param numberOfMessages to add to the sequence number
     */
    @MultiplexerOnly
    void addToSequence(int numberOfMessages);

    /*
     * ===============
     * Convenience Getters
     * ===============
     */

    /**
     * @return the queue configuration
     */
    @MultiplexerOnly
    OutboundQueueConfiguration getConfiguration();
}
