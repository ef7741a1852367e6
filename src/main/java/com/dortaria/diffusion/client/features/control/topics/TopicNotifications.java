package com.dortaria.diffusion.client.features.control.topics;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.concurrent.CompletableFuture;

/**
 * Feature that allows a session to be notified of changes to the topic
 * tree.
 */
public interface TopicNotifications extends Feature {

    /**
     * Register a listener of topic notifications.
     *
     * @param listener the listener to register
     * @return a future that completes with the registration of the listener,
     *         through which topics are selected
     */
    CompletableFuture<NotificationRegistration> addListener(TopicNotificationListener listener);

    /**
     * Listener of topic notifications.
     */
    interface TopicNotificationListener extends Stream {

        /**
         * Called for a change to a selected topic.
         *
         * @param topicPath the topic path
         * @param specification the topic specification
         * @param type the type of change
         */
        void onTopicNotification(String topicPath, TopicSpecification specification, NotificationType type);

        /**
         * Called for a change to an unselected descendant of a selected
         * topic.
         *
         * @param topicPath the topic path
         * @param type the type of change
         */
        void onDescendantNotification(String topicPath, NotificationType type);

        /**
         * The type of a topic notification.
         */
        enum NotificationType {
            /**
             * The topic was added.
             */
            ADDED,
            /**
             * The topic was selected.
             */
            SELECTED,
            /**
             * The topic was removed.
             */
            REMOVED,
            /**
             * The topic was deselected.
             */
            DESELECTED
        }
    }

    /**
     * The registration of a topic notification listener, through which the
     * topics it is notified of are selected.
     */
    interface NotificationRegistration extends Registration {

        /**
         * Select topics.
         *
         * @param selector the topic selector
         * @return a future that completes when the topics have been selected
         */
        CompletableFuture<?> select(TopicSelector selector);

        /**
         * Select topics.
         *
         * @param selector the topic selector expression
         * @return a future that completes when the topics have been selected
         * @throws IllegalArgumentException if the selector is invalid
         */
        CompletableFuture<?> select(String selector) throws IllegalArgumentException;

        /**
         * Deselect topics.
         *
         * @param selector the topic selector
         * @return a future that completes when the topics have been deselected
         */
        CompletableFuture<?> deselect(TopicSelector selector);

        /**
         * Deselect topics.
         *
         * @param selector the topic selector expression
         * @return a future that completes when the topics have been deselected
         * @throws IllegalArgumentException if the selector is invalid
         */
        CompletableFuture<?> deselect(String selector) throws IllegalArgumentException;
    }
}
