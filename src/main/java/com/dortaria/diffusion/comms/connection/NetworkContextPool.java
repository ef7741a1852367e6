package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.io.nio.NetworkContext;

/**
 * An object that provides access to a distinct {@link NetworkContext}
 * upon each invocation.
 *
 */
@FunctionalInterface
public interface NetworkContextPool {
    /**
     * @return the next {@link NetworkContext}
     */
    NetworkContext next();
}
