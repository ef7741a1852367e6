package com.dortaria.diffusion.multiplexer;

/**
 * Wraps a multiplexer, usually within a pool.
 */
public interface MultiplexerSource<T extends Multiplexer> {

    /**
     * Obtain the next multiplexer within the pool.
     *
     * <p>
     * With a pool of only one multiplexer, this is generally the same multiplexer instance for every call.
     *
     * @return a multiplexer
     */
    T nextMultiplexer();

}
