package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * Atomic add a topic and set its value.
 *
 */
@Immutable
public final class AddAndSetTopicRequest {

    /**
     * Fields are not null-checked, but equals and hashCode dereference each one, so a null field
     * throws.
     */
    private final String path;
    private final TopicSpecification topicSpecification;
    private final IBytes value;
    private final UpdateConstraint constraint;

    /**
     * Request details for atomically combining an add with a set.
     * @param path of the topic to add and then update.
     * @param topicSpecification specification for the topic.
     * @param value to set on the topic.
     * @param constraint for the update.
     */
    public AddAndSetTopicRequest(
        String path,
        TopicSpecification topicSpecification,
        IBytes value,
        UpdateConstraint constraint) {
        this.path = path;
        this.topicSpecification = topicSpecification;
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
     * @return the specification for the topic.
     */
    public TopicSpecification getTopicSpecification() {
        return topicSpecification;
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
        AddAndSetTopicRequest that = (AddAndSetTopicRequest) o;
        // The value is compared with IBytes equals; the specification must supply its own equals
        // for requests to compare equal.
        return path.equals(that.path) &&
            topicSpecification.equals(that.topicSpecification) &&
            value.equals(that.value) &&
            constraint.equals(that.constraint);
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination over the same four fields that equals compares,
        // keeping hashCode consistent with equals.
        int result = path.hashCode();
        result = 31 * result + topicSpecification.hashCode();
        result = 31 * result + value.hashCode();
        result = 31 * result + constraint.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The value is printed through its own toString, which can be long for large payloads.
        return "AddAndSetTopicRequest[" +
            "path='" + path + '\'' +
            ", topic specification=" + topicSpecification +
            ", value=" + value +
            ", constraint=" + constraint +
            ']';
    }
}
