package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * A request to create an update stream and set an initial value.
 */
@Immutable
public final class CreateUpdateStreamAndSetRequest {
    /**
     * All four fields are dereferenced in equals and hashCode, so none may be null.
     */
    private final String path;
    private final TopicType topicType;
    private final IBytes value;
    private final UpdateConstraint constraint;

    /**
     * Constructor.
     *
     * @param path The path to be updated.
     * @param topicType The topic type.
     * @param value The value to set.
     * @param constraint The constraint to apply to updates.
     */
    public CreateUpdateStreamAndSetRequest(
            String path,
            TopicType topicType,
            IBytes value,
            UpdateConstraint constraint) {
        this.path = path;
        this.topicType = topicType;
        this.value = value;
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
     * @return The value to set.
     */
    public IBytes getValue() {
        return value;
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

        final CreateUpdateStreamAndSetRequest that = (CreateUpdateStreamAndSetRequest) o;

        // The topic type is compared with ==. The value and the constraint use their own equals,
        // so requests with equal but distinct values match.
        return path.equals(that.path) &&
            topicType == that.topicType &&
            value.equals(that.value) &&
            constraint.equals(that.constraint);
    }

    @Override
    public int hashCode() {
        // Each field is folded in with the usual multiplier of 31, in the same order as equals
        // checks them.
        int result = path.hashCode();
        result = 31 * result + topicType.hashCode();
        result = 31 * result + value.hashCode();
        result = 31 * result + constraint.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The value and the constraint print through their own toString.
        return "CreateUpdateStreamAndSetRequest[path='" +
                path +
                '\'' +
                ", topicType=" +
                topicType +
                ", value=" +
                value +
                ", constraint=" +
                constraint +
                ']';
    }
}
