package com.dortaria.diffusion.multiplexer.impl;

/**
 * Call back interface for reporting multiplexer performance warnings.
 */
public interface MultiplexerReporter {

    /**
     * Called if a cycle takes a long time.
     *
     * @param cycles since multiplexer started
     * @param events processed during cycle
     * @param eventsLatency milliseconds spent processing events
     * @param clients processed during cycle
     * @param clientsLatency milliseconds spent processing clients
     */
    void reportSlowCycle(long cycles, int events, long eventsLatency, int clients, long clientsLatency);
}
