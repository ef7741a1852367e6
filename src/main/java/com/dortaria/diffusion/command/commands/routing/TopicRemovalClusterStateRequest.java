package com.dortaria.diffusion.command.commands.routing;

import net.jcip.annotations.Immutable;

/**
 * Request for the cluster-wide removal state of a topic, identified by its path.
 */
@Immutable
public final class TopicRemovalClusterStateRequest {

    private final String topicPath;

    /**
     * Constructor.
     *
     * @param topicPath the topic path
     */
    public TopicRemovalClusterStateRequest(String topicPath) {
        this.topicPath = topicPath;
    }

    /**
     * @return the topic path
     */
    public String getTopicPath() {
        return topicPath;
    }

    @Override
    public int hashCode() {
        // topicPath must be non-null, or hashCode throws.
        return topicPath.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Paths are compared exactly, so case and any trailing characters make two requests
        // unequal.
        return topicPath.equals(((TopicRemovalClusterStateRequest) obj).topicPath);
    }

    @Override
    public String toString() {
        // For example, the path "a/b" prints "TopicRemovalClusterStateRequest : a/b".
        return getClass().getSimpleName() + " : " + topicPath;
    }
}
