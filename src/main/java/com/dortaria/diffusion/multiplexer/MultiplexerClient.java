package com.dortaria.diffusion.multiplexer;

import net.jcip.annotations.ThreadSafe;

/**
 * Represents the client-facing side of a multiplexer.
 */
@ThreadSafe
public interface MultiplexerClient {

    /**
     * Enqueue an event on a multiplexer event queue.
     *
     * @param message the event.
     */
    void enqueueEvent(MultiplexerEvent<?> message);

}
