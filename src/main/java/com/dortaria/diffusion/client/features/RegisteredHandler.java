package com.dortaria.diffusion.client.features;

import java.util.concurrent.CompletableFuture;

/**
 * A handle to a registered handler.
 */
public interface RegisteredHandler {
    /**
     * Closes the registered handler.
     *
     * @return A future that completes when the handler is closed.
     */
    CompletableFuture<?> close();
}
