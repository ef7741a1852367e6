package com.dortaria.diffusion.util.concurrent.threads;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Background work and inbound event handling use separate pools, so slow periodic tasks do not
 * hold up inbound processing.
 */
public interface CommonThreadPools {

    /**
     * Return a pool for non-critical periodic tasks.
     *
     * @return scheduler
     */
    ScheduledExecutorService getBackgroundThreadPool();

    /**
     * Return a pool for processing inbound events.
     *
     * @param name
     *            identifies the thread pool
     * @return executor
     */
    ExecutionPool getInboundThreadPool(String name);

    /**
     * Return a pool for processing default inbound events.
     *
     * @return executor
     */
    ExecutionPool getDefaultInboundThreadPool();
}
