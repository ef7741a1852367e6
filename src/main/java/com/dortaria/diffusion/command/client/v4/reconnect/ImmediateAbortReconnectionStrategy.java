/*
 * Rejects every reconnection by calling abort on the caller's thread at once; the session factory
 * defaults to this strategy when none is configured and the reconnection timeout is not positive.
 */
package com.dortaria.diffusion.command.client.v4.reconnect;

import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;

/**
 * Immediately aborts the reconnection attempt
 *
 */
public class ImmediateAbortReconnectionStrategy implements ReconnectionStrategy {

    /**
     * Constructor
     */
    public ImmediateAbortReconnectionStrategy() {
        super();
    }

    /**
     * @see ReconnectionStrategy#performReconnection(ReconnectionAttempt)
     */
    @Override
    public void performReconnection(ReconnectionAttempt attempt) {
        attempt.abort();
    }
}
