package com.dortaria.diffusion.message;

import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * Used by the multiplexer to access the messages required be sent by the
 * feeder.
 */
@MultiplexerOnly
public interface MessageChannelFeeder {
    /**
     * Returns the oldest message, but does not remove it from the queue.
     *
     * @return the oldest message, or <code>null</code> if there are no pending
     *         messages.
     */
    Message peekMessage();

    /**
     * Returns the oldest pending message.
     *
     * @return the oldest pending message, or <code>null</code> if there are no
     *         pending messages.
     */
    Message pollMessage();
}
