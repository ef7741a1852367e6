package com.dortaria.diffusion.control.registration;

import net.jcip.annotations.Immutable;

/**
 * Parameters for a topic-related will.
 * <p>
 * Uniquely identified by the topic path, will
 *
 */
@Immutable
public final class TopicWillParameters {

    /**
     * Supported wills
     */
    public enum Will {
        /**
         * Always remove topics matching a path when the control is lost.
         */
        REMOVE_TOPICS
    }

    private final String topicPath;
    private final Will will;

    /**
     * Constructor.
     *
     * @param topicPath of the topic that is being registered
     * @param will to use if the control is lost.
     */
    public TopicWillParameters(String topicPath, Will will) {
        this.topicPath = topicPath;
        this.will = will;
    }

    /**
     * @return the topic path
     */
    public String getTopicPath() {
        return topicPath;
    }

    /**
     * @return the will to use
     */
    public Will getWill() {
        return will;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // With prime 31, a path hash of 4 and a will hash of 2 give 4 + 31 * 2 = 66.
        return topicPath.hashCode() + (prime * will.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class check; the class is final, so this matches only other TopicWillParameters.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final TopicWillParameters that = (TopicWillParameters) o;
        // Both fields are dereferenced, so a null topic path or will makes this throw.
        return will.equals(that.will)
            && topicPath.equals(that.topicPath);
    }

    @Override
    public String toString() {
        // Prints the will name, then the topic path.
        return String.format("%s for %s", will, topicPath);
    }
}
