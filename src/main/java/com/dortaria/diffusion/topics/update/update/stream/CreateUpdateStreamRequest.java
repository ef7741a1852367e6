package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * A request to create an update stream.
 *
 */
@Immutable
public final class CreateUpdateStreamRequest {
    private final String path;
    private final TopicType topicType;
    private final UpdateConstraint constraint;

    /**
     * Constructor.
     *
     * @param path The path to be updated.
     * @param topicType The topic type.
     * @param constraint The constraint to apply to updates.
     */
    public CreateUpdateStreamRequest(
            String path,
            TopicType topicType,
            UpdateConstraint constraint) {
        this.path = path;
        this.topicType = topicType;
        this.constraint = constraint;
    }

    /**
     * @return The path to be updated.
     */
    public String getPath() {
        return path;
    }

    /**
     * @return The topic type.
     */
    public TopicType getTopicType() {
        return topicType;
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

        final CreateUpdateStreamRequest that = (CreateUpdateStreamRequest) o;

        // Path, topic type and constraint are all dereferenced here. The constructor accepts
        // nulls, but equals and hashCode would throw on one.
        if (!path.equals(that.path)) {
            return false;
        }
        // TopicType is an enum, so identity comparison is enough.
        if (topicType != that.topicType) {
            return false;
        }
        return constraint.equals(that.constraint);
    }

    @Override
    public int hashCode() {
        // This uses the usual 31-multiplier combination over the same three fields that equals
        // compares, which keeps hashCode consistent with equals.
        int result = path.hashCode();
        result = 31 * result + topicType.hashCode();
        result = 31 * result + constraint.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "CreateUpdateStreamRequest[path='" +
                path +
                '\'' +
                ", topicType=" +
                topicType +
                ", constraint=" +
                constraint +
                ']';
    }
}
