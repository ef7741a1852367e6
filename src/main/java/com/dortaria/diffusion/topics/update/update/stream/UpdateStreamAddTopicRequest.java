package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import net.jcip.annotations.Immutable;

/**
 * A request to create an update stream for a given topic path.
 *
 */
@Immutable
public final class UpdateStreamAddTopicRequest {
    private final String path;
    private final TopicSpecification topicSpecification;
    private final UpdateConstraint constraint;

    /**
     * Constructor.
     *
     * @param path The path to be updated.
     * @param topicSpecification The topic specification.
     * @param constraint The constraint to apply to updates.
     */
    public UpdateStreamAddTopicRequest(
            String path,
            TopicSpecification topicSpecification,
            UpdateConstraint constraint) {
        this.path = path;
        this.topicSpecification = topicSpecification;
        this.constraint = constraint;
    }

    /**
     * @return The path to be updated.
     */
    public String getPath() {
        return path;
    }

    /**
     * @return The topic specification.
     */
    public TopicSpecification getTopicSpecification() {
        return topicSpecification;
    }

    /**
     * @return The constraint to apply to updates.
     */
    public UpdateConstraint getConstraint() {
        return constraint;
    }

    @Override
    public boolean equals(
            Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final UpdateStreamAddTopicRequest that = (UpdateStreamAddTopicRequest) o;

        // Every field is dereferenced, so a request built with a null field throws in equals and
        // hashCode.
        if (!path.equals(that.path)) {
            return false;
        }
        if (!topicSpecification.equals(that.topicSpecification)) {
            return false;
        }
        return constraint.equals(that.constraint);
    }

    @Override
    public int hashCode() {
        int result = path.hashCode();
        result = 31 * result + topicSpecification.hashCode();
        result = 31 * result + constraint.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The label is "StreamAddTopicRequest" and does not match the class name.
        return "StreamAddTopicRequest[path='" +
                path +
                '\'' +
                ", topic specification=" +
                topicSpecification +
                ", constraint=" +
                constraint +
                ']';
    }
}
