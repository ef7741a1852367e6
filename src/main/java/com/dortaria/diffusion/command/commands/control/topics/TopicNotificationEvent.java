package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications.TopicNotificationListener.NotificationType;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Internal client event that's generated as a result of a notification command
 * from the server.
 */
@Immutable
public final class TopicNotificationEvent implements InternalNotificationEvent {

    /**
     * Equality and hashing cover all four fields, so two events differ if any one of the
     * conversation, path, type or specification differs.
     */
    private final ConversationId cid;
    private final String topicPath;
    private final TopicSpecification specification;
    private final NotificationType type;

    /**
     * Constructor.
     *
     * @param cid - conversation id associated with this listener registration.
     * @param topicPath - path of the topic for which the event occurred.
     * @param type - notification type enumeration to indicate the nature of
     * the event.
     * @param specification - the topic specification.
     */
    public TopicNotificationEvent(
        ConversationId cid,
        String topicPath,
        NotificationType type,
        TopicSpecification specification) {

        // No field is checked for null here, yet equals dereferences cid, topicPath, type and
        // specification on the receiver, so each must be non-null for equals to complete.
        this.cid = cid;
        this.topicPath = topicPath;
        this.specification = specification;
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
    public TopicSpecification getTopicSpecification() {
        return specification;
    }

    @Override
    public boolean isDescendantEvent() {
        return false;
    }

    /**
     * @return the event type.
     */
    @Override
    public NotificationType getEventType() {
        return type;
    }

    @Override
    public int hashCode() {
        // Objects.hash tolerates null fields, so hashing does not need the same non-null fields
        // that equals requires.
        return Objects.hash(cid, topicPath, specification, type);
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also returns false for a null argument, so equals(null) is false
        // without a separate check.
        if (!(o instanceof TopicNotificationEvent)) {
            return false;
        }

        TopicNotificationEvent other = (TopicNotificationEvent) o;

        return cid.equals(other.cid)
            && topicPath.equals(other.topicPath)
            && type.equals(other.type)
            && specification.equals(other.specification);
    }

    @Override
    public String toString() {
        // The output order is cid, type, path, specification, which differs from the constructor's
        // argument order.
        return String.format(
            "%s(%s, %s, %s, %s)",
            getClass().getSimpleName(),
            cid,
            type,
            topicPath,
            specification);
    }

}
