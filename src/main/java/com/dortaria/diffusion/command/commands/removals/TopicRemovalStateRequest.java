package com.dortaria.diffusion.command.commands.removals;

import net.jcip.annotations.Immutable;

/**
 * Request for the removal state of a topic, identified by its topic id.
 */
@Immutable
public final class TopicRemovalStateRequest {

    private final int topicId;

    /**
     * Constructor.
     *
     * @param topicId the topic id
     */
    public TopicRemovalStateRequest(int topicId) {
        this.topicId = topicId;
    }

    /**
     * @return the topic id
     */
    public int getTopicId() {
        return topicId;
    }

    @Override
    public int hashCode() {
        // The id is its own hash, for example topic 42 hashes to 42, so equal ids always hash
        // alike.
        return topicId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return topicId == ((TopicRemovalStateRequest) obj).topicId;
    }

    @Override
    public String toString() {
        // For example, topic 42 prints "TopicRemovalStateRequest : 42".
        return getClass().getSimpleName() + " : " + topicId;
    }
}
