package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.conversation.ConversationId;

/**
 * Common interface for topic event notification types.
 */
public interface InternalNotificationEvent {

    /**
     * Retrieve the conversation Id
     *
     * @return a {@link ConversationId}
     */
    ConversationId getCid();

    /**
     * Retrieve the topic path
     *
     * @return a {@link String}
     */
    String getTopicPath();

    /**
     * Retrieve the event type.
     * @return a {@link TopicNotifications.TopicNotificationListener.NotificationType}
     */
    TopicNotifications.TopicNotificationListener.NotificationType getEventType();

    /**
     * Is the event an event involving a descendant topic (a topic that is not at the topic path of
     * the subscription being notified).
     * @return true when the event involves a descendant topic.
     */
    boolean isDescendantEvent();

    /**
     * Gets the topic specification.
     *
     * @return The {@link TopicSpecification}, may be {@code null} for descendant events
     */
    TopicSpecification getTopicSpecification();

    /**
     * An {@link EnumConverter} for the {@link TopicNotifications.TopicNotificationListener.NotificationType}.
     */
    EnumConverter<TopicNotifications.TopicNotificationListener.NotificationType> TYPE_CONVERTER =
        new EnumConverter.Builder<>(TopicNotifications.TopicNotificationListener.NotificationType.class)
            .bimap((byte) 0, TopicNotifications.TopicNotificationListener.NotificationType.ADDED)
            .bimap((byte) 1, TopicNotifications.TopicNotificationListener.NotificationType.SELECTED)
            .bimap((byte) 2, TopicNotifications.TopicNotificationListener.NotificationType.REMOVED)
            .bimap((byte) 3, TopicNotifications.TopicNotificationListener.NotificationType.DESELECTED)
            .build();
}
