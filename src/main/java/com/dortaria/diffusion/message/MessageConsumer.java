package com.dortaria.diffusion.message;

import com.dortaria.diffusion.threads.InboundThreadOnly;

/**
 * An object that can consume inbound messages.
 */
public interface MessageConsumer {
    /**
     * Processes an inbound message.
     *
     * @param message the message.
     */
    @InboundThreadOnly
    void messageReceived(Message message);
}
