package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;

import java.util.concurrent.CompletableFuture;

/**
 * Interface used to register queue event handlers.
 *
 */
public interface QueueEventHandlerRegistration {

    /**
     * Register a handler for queue events.
     *
     * @param handler
     *            the handler
     */
    void registerQueueEventHandler(ClientControl.QueueEventHandler handler);

    /**
     * Register a stream for queue events asynchronously.
     *
     * @param handler
     *            the handler
     * @return a future that will complete when the registration is complete
     */
    CompletableFuture<Registration> registerQueueEventHandler(
        ClientControl.QueueEventStream handler);

}
