package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.client.features.Topics;

import net.jcip.annotations.Immutable;

/**
 * Notification that a session has been unsubscribed from a topic.
 */
@Immutable
public final class UnsubscriptionNotification {

    private final int topicId;
    private final Topics.UnsubscribeReason reason;

    /**
     * Constructor.
     *
     * @param topicId the id of the topic unsubscribed from
     * @param reason the reason for the unsubscription
     */
    public UnsubscriptionNotification(int topicId, Topics.UnsubscribeReason reason) {
        this.topicId = topicId;
        this.reason = reason;
    }

    /**
     * @return the topic id
     */
    public int getTopicId() {
        return topicId;
    }

    /**
     * @return the reason for the unsubscription
     */
    public Topics.UnsubscribeReason getReason() {
        return reason;
    }

    @Override
    public int hashCode() {
        // reason must be non-null, or hashCode throws. For topic 7 the hash is 217 plus the
        // reason's hash.
        return 31 * topicId + reason.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The class is final, so this instanceof check keeps equals symmetric.
        if (!(o instanceof UnsubscriptionNotification)) {
            return false;
        }
        final UnsubscriptionNotification other = (UnsubscriptionNotification) o;
        // The reasons are compared by identity, so only the same reason instance matches.
        return topicId == other.topicId && reason == other.reason;
    }

    @Override
    public String toString() {
        return String.format("%s[%d, %s]", getClass().getSimpleName(), topicId, reason);
    }
}
