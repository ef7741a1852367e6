package com.dortaria.diffusion.replication.topic.streams;

import net.jcip.annotations.Immutable;

/**
 * Event signalling that a topic has been removed.
 *
 */
@Immutable
public final class TopicRemoved {

    private final int topicId;

    /**
     * Constructor.
     *
     * @param topicId the topic ID
     */
    public TopicRemoved(int topicId) {
        this.topicId = topicId;
    }

    /**
     * @return the topic ID
     */
    public int getTopicId() {
        return topicId;
    }

    @Override
    public int hashCode() {
        // The hash is the ID itself, which keeps it consistent with equals comparing only the ID.
        return topicId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TopicRemoved)) {
            return false;
        }
        final TopicRemoved other = (TopicRemoved) o;
        return topicId == other.topicId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ':' + topicId;
    }
}
