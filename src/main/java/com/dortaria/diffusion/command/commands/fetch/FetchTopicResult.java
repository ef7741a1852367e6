package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The topic detail associated with an item in a {@link FetchQueryResult}.
 *
 */
@Immutable
public final class FetchTopicResult {

    /**
     * The path and type are dereferenced by hashCode and equals, so they must be non-null; the
     * value may be null and is handled with null-safe checks.
     */
    private final String path;
    private final TopicType type;

    private final IBytes value;
    /**
     * This indexes the properties list of the enclosing FetchQueryResult, which lets several
     * topics share one properties entry.
     */
    private final int propertiesIndex;

    /**
     * Constructor.
     *
     * @param path the absolute path
     * @param type the type
     * @param value the optional value
     * @param propertiesIndex the index of the topic's properties in the
     * query result
     */
    public FetchTopicResult(
        String path,
        TopicType type,
        IBytes value,
        int propertiesIndex) {
        this.path = path;
        this.type = type;
        this.value = value;
        this.propertiesIndex = propertiesIndex;
    }

    /**
     * @return the path
     */
    public String path() {
        return path;
    }

    /**
     * @return the type
     */
    public TopicType type() {
        return type;
    }

    /**
     * @return the propertiesIndex
     */
    public int propertiesIndex() {
        return propertiesIndex;
    }

    /**
     * @return the value
     */
    public IBytes value() {
        return value;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + path.hashCode();
        result = prime * result + propertiesIndex;
        result = prime * result + type.hashCode();
        result = prime * result + (value == null ? 0 : value.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FetchTopicResult other = (FetchTopicResult) obj;
        return path.equals(other.path)
            && type == other.type
            && Objects.equals(value, other.value)
            && propertiesIndex == other.propertiesIndex;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(100);
        // The label reads TopicResult rather than the class name.
        sb.append("TopicResult [path=")
            .append(path)
            .append(", type=")
            .append(type)
            .append(", value=")
            .append(value)
            .append(", propertiesIndex=")
            .append(propertiesIndex)
            .append(']');
        return sb.toString();
    }
}
