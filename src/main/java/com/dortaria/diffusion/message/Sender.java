package com.dortaria.diffusion.message;

/**
 * Sends messages.
 */
@FunctionalInterface
public interface Sender {
    /**
     * Sends a message.
     *
     * @param message the message to send.
     */
    void send(Message message);
}
