package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.topics.SubscriptionControl;

import java.util.concurrent.CompletableFuture;

/**
 * Registers a routing subscription handler with the server.
 */
public interface RoutingSubscriptionHandlerRegistration {

    /**
     * Registers a handler for routing subscription requests.
     *
     * @param topicRoot topic or selector
     * @param handler {@link SubscriptionControl.RoutingSubscriptionRequest.RoutingHandler} to handle
     * routing subscription requests.
     */
    CompletableFuture<Registration> registerRoutingSubscriptionHandler(
            String topicRoot,
            SubscriptionControl.RoutingSubscriptionRequest.RoutingHandler handler);

    /**
     * Registers a routing subscription handler.
     *
     * @param topicRoot topic or selector
     * @param handler {@link SubscriptionControl.RoutingSubscriptionRequest.Handler} to handle requests
     */
    void registerRoutingSubscriptionHandler(
            String topicRoot,
            SubscriptionControl.RoutingSubscriptionRequest.Handler handler);

}
