package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;

import java.util.concurrent.CompletableFuture;

/**
 * Interface for registering a missing topic handler.
 *
 */
public interface MissingTopicHandlerRegistration {

    /**
     * Register the missing topic handler.
     * @param name the name for the handler
     * @param handler the handler to register
     * @return A completable future that completes with the registration.
     */
    CompletableFuture<Registration> register(String name, TopicControl.MissingTopicNotificationStream handler);

    /**
     * Register a callback missing topic handler.
     * @param name the name for the handler
     * @param handler the callback handler to register
     */
    void register(String name, TopicControl.MissingTopicHandler handler);
}
