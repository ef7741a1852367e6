/*
 * Defers every reconnection attempt by a fixed delay, scheduling attempt.start on the shared
 * background pool so that the calling thread returns immediately.
 */
package com.dortaria.diffusion.command.client.v4.reconnect;

import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.concurrent.TimeUnit;

/**
 * Reconnects after a short delay
 *
 */
public class DelayedReconnectionStrategy implements ReconnectionStrategy {

    /**
     * Interpreted as milliseconds by the schedule call below, so 5000 means five seconds.
     */
    private static final long DELAY = 5000L;

    private final CommonThreadPools threadPools;

    /**
     * Constructor
     */
    public DelayedReconnectionStrategy(CommonThreadPools threadPools) {
        this.threadPools = threadPools;
    }
    /**
     * @see ReconnectionStrategy#performReconnection(ReconnectionAttempt)
     */
    @Override
    public void performReconnection(final ReconnectionAttempt attempt) {
        // This strategy never aborts; each call schedules exactly one start, and any failure of
        // that start occurs on a background thread.
        threadPools.getBackgroundThreadPool().schedule(
            new Runnable() {
                @Override
                public void run() {
                    attempt.start();
                }
            },
            DELAY,
            TimeUnit.MILLISECONDS);
    }

}
