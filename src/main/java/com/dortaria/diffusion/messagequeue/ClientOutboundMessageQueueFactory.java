package com.dortaria.diffusion.messagequeue;

/**
 * Factory of outbound message queues.
 *
 */
public interface ClientOutboundMessageQueueFactory {
    /**
     * @param config not null
     * @return new message queue
     */
    OutboundMessageQueue create(OutboundQueueConfiguration config);
}
