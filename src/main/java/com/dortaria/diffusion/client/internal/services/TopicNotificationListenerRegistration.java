package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;

import java.util.concurrent.CompletableFuture;

/**
 * Extended notification listener registration service.
 */
public interface TopicNotificationListenerRegistration {

    /**
     * Register a listener for notifications.
     *
     * @param listener to register
     *
     * @return a reference that can be used to close this notification
     *         registration
     */
    CompletableFuture<TopicNotifications.NotificationRegistration> registerListener(
            TopicNotifications.TopicNotificationListener listener);
}
