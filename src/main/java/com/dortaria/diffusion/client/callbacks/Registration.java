package com.dortaria.diffusion.client.callbacks;

import java.util.concurrent.CompletableFuture;

/**
 * A handle to a server side handler.
 *
 */
public interface Registration {
    /**
     * Unregisters the handlers this registration represents.
     *
     * @return A future completing when the handler unregisters.
     */
    CompletableFuture<?> close();
}
