package com.dortaria.diffusion.topics.info;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import net.jcip.annotations.Immutable;

/**
 * Pairs a {@link TopicSpecification TopicSpecification} and a topic path with
 * an integer topic ID.
 *
 */
@Immutable
public final class TopicSpecificationInfo {

    /** The topic ID. */
    private final int topicId;

    /** The topic path. */
    private final String path;

    /** The topic specification. */
    private final TopicSpecification specification;

    /**
     * Constructor.
     *
     * @param topicId topic ID
     * @param topicPath path of the topic
     * @param specification topic specification
     */
    public TopicSpecificationInfo(int topicId, String topicPath, TopicSpecification specification) {
        // Path and specification are not checked for null here, but hashCode and equals call
        // methods on both and would throw if either were null.
        this.topicId = topicId;
        this.path = topicPath;
        this.specification = specification;
    }

    /**
     * Get the topic ID.
     *
     * @return the topic ID
     */
    public int getTopicId() {
        return topicId;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the specification
     */
    public TopicSpecification getSpecification() {
        return specification;
    }

    @Override
    public int hashCode() {
        // Combines the ID, path and specification with multiplier 17; it must use the same three
        // fields as equals so equal objects hash alike.
        int result = topicId;
        result = 17 * result + path.hashCode();
        result = 17 * result + specification.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof TopicSpecificationInfo)) {
            return false;
        }

        final TopicSpecificationInfo other = (TopicSpecificationInfo) o;
        // All three fields must match; two infos with the same path and specification but
        // different IDs are not equal.
        return topicId == other.topicId &&
                path.equals(other.path) &&
                specification.equals(other.specification);
    }

    @Override
    public String toString() {
        return String.format("%s(%d, %s, %s)", getClass().getSimpleName(), topicId, path, specification);
    }

}
