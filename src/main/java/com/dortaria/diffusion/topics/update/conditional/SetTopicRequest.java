package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * Set the value of a topic.
 *
 */
@Immutable
public final class SetTopicRequest {

    /**
     * No null checks; equals and hashCode dereference path, value and constraint, and hashCode
     * also dereferences topicType.
     */
    private final String path;
    private final TopicType topicType;
    private final IBytes value;
    private final UpdateConstraint constraint;

    /**
     * Request details for setting a value on a topic.
     *
     * @param path of the topic to set a value on.
     * @param topicType for the topic.
     * @param value to set on the topic.
     * @param constraint for the update.
     */
    public SetTopicRequest(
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
     * @return the topic path.
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the type of the topic.
     */
    public TopicType getTopicType() {
        return topicType;
    }

    /**
     * @return the value to set on the topic.
     */
    public IBytes getValue() {
        return value;
    }

    /**
     * @return the constraint for the update.
     */
    public UpdateConstraint getConstraint() {
        return constraint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SetTopicRequest that = (SetTopicRequest) o;
        // Topic types are enum constants, so identity comparison is used.
        return path.equals(that.path) &&
            topicType == that.topicType &&
            value.equals(that.value) &&
            constraint.equals(that.constraint);
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares.
        int result = path.hashCode();
        result = 31 * result + topicType.hashCode();
        result = 31 * result + value.hashCode();
        result = 31 * result + constraint.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "SetTopicRequest[" +
            "path='" + path + '\'' +
            ", topicType=" + topicType +
            ", value=" + value +
            ", constraint=" + constraint +
            ']';
    }
}
