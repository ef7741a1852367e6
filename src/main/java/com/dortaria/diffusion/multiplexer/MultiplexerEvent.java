package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.io.Serializable;

/**
 * A request for an action by a multiplexer on behalf of another party.
 *
 * @param <T>
 */
@FunctionalInterface
public interface MultiplexerEvent<T extends MultiplexerState> extends Serializable {
    /**
     * Runs only on the multiplexer thread, given that multiplexer's state.
     */
    @MultiplexerOnly
    void handleEvent(T state);
}
