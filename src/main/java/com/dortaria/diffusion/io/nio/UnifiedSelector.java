package com.dortaria.diffusion.io.nio;

/**
 * Façade for NIO Selector interactions.
 *
 */
public interface UnifiedSelector extends SelectorOperations {
    /**
     * Start the selector loop.
     */
    void start();

    /**
     * Stop the selector loop.
     *
     * @param blockingTimeoutWaitMillis timeout.
     */
    void stop(long blockingTimeoutWaitMillis);

    /**
     * @return <code>true</code> while the selector loop is running
     */
    boolean isRunning();
}
