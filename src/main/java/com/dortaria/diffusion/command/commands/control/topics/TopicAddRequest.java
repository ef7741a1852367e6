/*
 * Holds the topic path and topic specification for one add request, with value equality and
 * hashing over both fields. The add-request serialisers write and read these two fields in
 * path-then-specification order.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import net.jcip.annotations.Immutable;

/**
 * A single topic add request.
 */
@Immutable
public final class TopicAddRequest {

    /**
     * Set once in the constructor and never reassigned; no null check is made.
     */
    private final String theTopicPath;
    private final TopicSpecification theTopicSpecification;

    /**
     * @param topicPath the topic path for the topic.
     * @param topicSpecification The details of the topic.
     */
    public TopicAddRequest(final String topicPath, final TopicSpecification topicSpecification) {
        theTopicPath = topicPath;
        theTopicSpecification = topicSpecification;
    }

    /**
     * @return the topic path.
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * @return The details of the topic.
     */
    public TopicSpecification getTopicSpecification() {
        return theTopicSpecification;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Starting from 1 and multiplying by 31 before each field gives 31 × (31 + pathHash) +
        // specHash. Both fields are dereferenced, so a null path or specification throws
        // NullPointerException here and in equals.
        result = prime * result + theTopicPath.hashCode();
        result = prime * result + theTopicSpecification.hashCode();
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so only another TopicAddRequest can be equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TopicAddRequest other = (TopicAddRequest) obj;
        return theTopicPath.equals(other.theTopicPath) &&
            theTopicSpecification.equals(other.theTopicSpecification);
    }

    @Override
    public String toString() {
        // For example, path a/b gives "Topic Add : a/b [" plus the specification's text and "]".
        return new StringBuilder("Topic Add : ")
            .append(theTopicPath)
            .append(" [").append(theTopicSpecification).append(']')
            .toString();
    }
}
