/*
 * Represents a notification about a descendant topic, carrying only a conversation id, topic path
 * and notification type. isDescendantEvent always reports true and getTopicSpecification always
 * returns null. TopicDescendantEventSerialiser writes and reads exactly these three fields.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Notification of a descendant topic event.
 */
@Immutable
public final class TopicDescendantEvent implements InternalNotificationEvent {

    private final ConversationId cid;
    private final String topicPath;
    /**
     * Encoded on the wire as one byte through InternalNotificationEvent.TYPE_CONVERTER.
     */
    private final TopicNotifications.TopicNotificationListener.NotificationType type;

    /**
     * Constructor.
     *
     * @param cid {@link ConversationId}
     * @param topicPath the topic path
     * @param type A {@link TopicNotifications.TopicNotificationListener.NotificationType}
     */
    public TopicDescendantEvent(
        final ConversationId cid,
        final String topicPath,
        final TopicNotifications.TopicNotificationListener.NotificationType type) {
        this.cid = cid;
        this.topicPath = topicPath;
        this.type = type;
    }

    @Override
    public ConversationId getCid() {
        return cid;
    }

    @Override
    public String getTopicPath() {
        return topicPath;
    }

    @Override
    public TopicNotifications.TopicNotificationListener.NotificationType getEventType() {
        return type;
    }

    @Override
    public boolean isDescendantEvent() {
        // Always true for this class, so callers can tell it from events that carry a
        // specification.
        return true;
    }

    @Override
    public TopicSpecification getTopicSpecification() {
        // There is never a specification, so code that handles InternalNotificationEvent values
        // must allow for null here.
        return null;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal events hash alike. Objects.hash accepts
        // null fields, but equals dereferences this event's fields.
        return Objects.hash(cid, topicPath, type);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        // instanceof also rejects null. Because the class is final, no subclass instance can
        // match.
        if (!(o instanceof TopicDescendantEvent)) {
            return false;
        }

        TopicDescendantEvent other = (TopicDescendantEvent) o;

        // The type is an enum, so its equals is an identity comparison.
        return cid.equals(other.cid)
            && topicPath.equals(other.topicPath)
            && type.equals(other.type);
    }

    @Override
    public String toString() {
        // The type is printed before the topic path, the reverse of the constructor's argument
        // order; with type ADDED and path a/b, the type's text precedes a/b.
        return String.format(
            "%s(%s, %s, %s)",
            getClass().getSimpleName(),
            cid,
            type,
            topicPath
        );
    }
}
