/*
 * Converts the server's reply to a fetch into an immutable list of per-topic results with typed
 * values, plus a flag saying whether more topics remain. create walks the raw topic entries in
 * order and decodes each value with the data type that fits its topic type. It also attaches the
 * property map that each entry points to in a shared list. TopicResultImpl holds one decoded entry
 * and builds its topic specification on demand.
 */
package com.dortaria.diffusion.client.topics.impl;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicResult;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Topics.FetchResult}.
 *
 * @param <V> the top-level value type
 */
@Immutable
final class FetchResultImpl<V> implements Topics.FetchResult<V> {

    /**
     * Unmodifiable list built by create, in the order the server returned the topics.
     */
    private final List<TopicResult<V>> results;

    private final boolean hasMore;

    /**
     * Create from a FetchQueryResult.
     *
     * @param valueClass
     *            the value class
     * @param result
     *            the result from the server
     * @param topicTypeToDataType
     *            the map of topic type to data type
     * @param dataTypes
     *            the data types for reading values
     * @param <V> the value type
     * @return the result
     */
    static <V> Topics.FetchResult<V> create(
        Class<? extends V> valueClass,
        FetchQueryResult result,
        TopicTypeToDataType topicTypeToDataType,
        DataTypes dataTypes) {

        // Property maps arrive as one shared list that each topic entry indexes into, so several
        // entries carrying the same index share one map.
        final List<Map<String, String>> properties = result.properties();
        final List<TopicResult<V>> resultList = new ArrayList<>();
        for (FetchTopicResult topicResult:result.results()) {
            final TopicType type = topicResult.type();
            final IBytes bytesValue = topicResult.value();
            final V value;
            // An entry with no value bytes gets a null value without consulting any data type.
            if (bytesValue == null) {
                value = null;
            }
            else if (type == TopicType.TIME_SERIES) {
                // Time series bytes decode to an event whose own value is still raw bytes.
                final TimeSeries.Event<IBytes> e = FetchRequestImpl.TIME_SERIES_DATA_TYPE.readValue(bytesValue);
                // Asking for Object or TimeSeries.Event returns the whole event; the unchecked
                // cast relies on V being one of those two classes.
                if (valueClass == Object.class || valueClass == TimeSeries.Event.class) {
                    @SuppressWarnings("unchecked")
                    final V v = (V)e;
                    value = v;
                }
                else {
                    // Any other class reads only the event's value bytes, using the data type
                    // registered for that class rather than one chosen by topic type.
                    value = dataTypes.getByClass(valueClass).readAs(valueClass, e.value());
                }
            }
            else {
                // Values of other topic types are read with the data type mapped to the topic type
                // and converted to the requested class.
                final DataType<?> dataType = topicTypeToDataType.get(type);
                value = dataType.readAs(valueClass, bytesValue);
            }

            // An empty property list gives every topic an empty map; otherwise the entry's index
            // selects its map, so index 1 picks the second map.
            int propertiesIndex = topicResult.propertiesIndex();
            resultList.add(new TopicResultImpl<>(
                topicResult.path(),
                type,
                value,
                properties.isEmpty() ? Collections.emptyMap() : properties.get(propertiesIndex)));
        }

        return new FetchResultImpl<>(Collections.unmodifiableList(resultList), result.hasMore());
    }

    /**
     * Constructor.
     *
     * @param results the results
     * @param hasMore whether there are more result to fetch
     */
    private FetchResultImpl(List<TopicResult<V>> results, boolean hasMore) {
        this.results = results;
        this.hasMore = hasMore;
    }

    @Override
    public List<TopicResult<V>> results() {
        return results;
    }

    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public int size() {
        return results().size();
    }

    @Override
    public boolean isEmpty() {
        return results.isEmpty();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (hasMore ? 1231 : 1237);
        result = prime * result + results.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null) { return false; }
        if (getClass() != obj.getClass()) { return false; }
        FetchResultImpl<?> other = (FetchResultImpl<?>)obj;
        // Two results are equal when their flags match and their lists hold equal entries in the
        // same order.
        return hasMore == other.hasMore && results.equals(other.results);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(100);
        sb.append("FetchResult [results=").append(results).append(", hasMore=").append(hasMore).append(']');
        return sb.toString();
    }

    /**
     * One decoded topic entry; hashCode and equals dereference path, type and properties directly,
     * while the value may be null.
     */
    @Immutable
    static final class TopicResultImpl<T> implements TopicResult<T> {

        private final String path;

        private final TopicType type;

        private final T value;

        private final Map<String, String> properties;

        TopicResultImpl(String path, TopicType type, T value, Map<String, String> properties) {

            this.path = path;
            this.type = type;
            this.value = value;
            this.properties = properties;
        }

        @Override
        public String path() {
            return path;
        }

        @Override
        public TopicType type() {
            return type;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public TopicSpecification specification() {
            // Builds a new specification on every call from the stored type and properties.
            return new TopicSpecificationImpl(type, properties);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + path.hashCode();
            result = prime * result + properties.hashCode();
            result = prime * result + type.hashCode();
            result = prime * result + ((value == null) ? 0 : value.hashCode());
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
            TopicResultImpl<?> other = (TopicResultImpl<?>) obj;
            // The value is compared with Objects.equals because it is null when no bytes were
            // fetched.
            return path.equals(other.path)
                && type.equals(other.type)
                && properties.equals(other.properties)
                && Objects.equals(value, other.value);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder(100);
            sb.append("TopicResult [path=").append(path)
                .append(", type=").append(type)
                .append(", value=").append(value)
                .append(", properties=").append(properties)
                .append(']');
            return sb.toString();
        }

    }

}
