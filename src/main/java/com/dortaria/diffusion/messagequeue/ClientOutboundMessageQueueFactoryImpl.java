/*
 * Builds each outbound queue as an OutboundMessageQueueImpl over its own new ArrayDeque, so queues
 * never share backing storage.
 */
package com.dortaria.diffusion.messagequeue;

import java.util.ArrayDeque;

import net.jcip.annotations.Immutable;

/**
 * @see ClientOutboundMessageQueueFactory
 *
 */
@Immutable
public final class ClientOutboundMessageQueueFactoryImpl implements ClientOutboundMessageQueueFactory {

    @Override
    public OutboundMessageQueue create(OutboundQueueConfiguration config) {
        // The deque is unbounded, so size and byte limits are only reported through the queue's
        // counters.
        return new OutboundMessageQueueImpl(config, new ArrayDeque<>());
    }
}
