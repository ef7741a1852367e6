package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

/**
 * Interface that allows multiplexer clients to interact with the multiplexer's state.
 */
@MultiplexerOnly
public interface MultiplexerState {
    /**
     * Register the {@link MultiplexerClientState} onto the multiplexer.
     *
     * <p>Note that the returned identity is the same identity that will be passed to any calls to this interface. This
     * enables implementations this interface to treat identities as array indexes if appropriate.
     *
     * @param mcs
     * @return the correlation identity assigned to this client.
     */
    int register(MultiplexerClientState mcs);

    /**
     * Remove a previously registered {@link MultiplexerClientState}.
     *
     * <p>Note that mcs must have been registered with this multiplexer, other behaviour on unregistering a state that
     * hasn't been registered is undefined.
     *
     * @param identity
     */
    void unregister(int identity);

    /**
     * Inform the multiplexer that a particular client requires external processing.
     */
    void queueForProcessing(MultiplexerClientState mcs);

    /**
     * Get the multiplexer's {@link DirectByteBufferPool}.
     *
     * @return the buffer pool
     */
    DirectByteBufferPool getDirectByteBufferPool();

    /**
     * Ask the multiplexer to trim the recovery buffer of a client.
     *
     * @param wait
     * @param notifier
     */
    void trimRecoveryBufferAfter(int wait, MultiplexerClientState notifier);

    /**
     * @return the maximum age to which the multiplexer would like messages to be trimmed.
     */
    int getMaximumRecoveryTrimTime();
}
