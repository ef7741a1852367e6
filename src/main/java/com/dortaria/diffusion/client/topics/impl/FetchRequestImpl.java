/*
 * Builds an immutable fetch query step by step and sends it to the server. Every builder method
 * returns a new instance that copies all ten fields from this one and replaces only the settings
 * it governs, so a request can be reused or branched without affecting earlier ones. fetch packs
 * the settings into a FetchQuery and sends it through the service reference held by the
 * FetchContext. The reply is decoded by FetchResultImpl.create, using the same value class and the
 * context's type maps. topicTypes and withValues depend on each other: whichever is called second
 * is checked or filtered against what the first one set.
 */
package com.dortaria.diffusion.client.topics.impl;

import com.dortaria.diffusion.client.features.Topics.FetchRequest;
import com.dortaria.diffusion.client.features.Topics.FetchResult;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchRange;
import com.dortaria.diffusion.command.commands.fetch.FetchRange.Limit;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.internal.BytesDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implements the request object for fetching topics. Instances are immutable and safe for the use of multiple
 * threads.
 *
 * @param <V>
 *            The type of the top-level value
 */
@Immutable
public final class FetchRequestImpl<V> implements FetchRequest<V> {

    /**
     * Shared decoder for time series topics, whose values are events carrying raw bytes; canReadAs
     * uses it here, and FetchResultImpl uses it to decode fetched time series values.
     */
    static final TimeSeriesEventDataType<IBytes> TIME_SERIES_DATA_TYPE = new TimeSeriesEventDataType<>(
        "event data type", BytesDataType.INSTANCE);

    private final FetchContext context;

    private final FetchRange range;

    private final Set<TopicType> topicTypes;

    /**
     * Class that values are read as; null means no values are requested, which fetch sends to the
     * server as a false flag in the query.
     */
    private final Class<? extends V> valueClass;

    private final boolean withProperties;

    /**
     * Positive when set by first(n) and negated when set by last(n); for example, last(5) stores
     * -5. Defaults to Integer.MAX_VALUE.
     */
    private final int limit;

    /**
     * Byte cap on the result; it equals the context's maximum message size by default and is never
     * set above it through maximumResultSize.
     */
    private final int maximumResultSize;

    private final int deepBranchDepth;

    private final int deepBranchLimit;

    private final boolean withUnpublishedDelayedTopics;

    /**
     * Creates a request with default settings.
     *
     * @param context
     *            - the fetch context
     */
    public FetchRequestImpl(
        FetchContext context) {

        // Defaults are an unbounded range, ALL_TYPES, no values, no properties, Integer.MAX_VALUE
        // for the count and deep-branch settings, and a result size cap equal to the maximum
        // message size.
        this(
            context,
            FetchRange.UNBOUNDED,
            ALL_TYPES,
            null,
            false,
            Integer.MAX_VALUE,
            context.getMaximumMessageSize(),
            Integer.MAX_VALUE,
            Integer.MAX_VALUE,
            false);
    }

    /**
     * Creates a request with the specified settings.
     *
     * @param context
     *            - the fetch context
     * @param range
     *            - the range
     * @param topicTypes
     *            - the topic types
     * @param valueClass
     *            - the value class
     * @param withProperties
     *            - true to include properties
     * @param limit
     *            - the maximum number of topics to return
     * @param maximumResultSize
     *            - the maximum size of the result, in bytes
     * @param deepBranchDepth
     *            - number of levels that will be queried in a deep branch
     * @param deepBranchLimit
     *            - maximum number of deep branches returned from the initial query
     * @param withUnpublishedDelayedTopics
     *            - whether to include unpublished delayed topics
     */
    private FetchRequestImpl(
        FetchContext context,
        FetchRange range,
        Set<TopicType> topicTypes,
        Class<? extends V> valueClass,
        boolean withProperties,
        int limit,
        int maximumResultSize,
        int deepBranchDepth,
        int deepBranchLimit,
        boolean withUnpublishedDelayedTopics) {

        this.context = context;
        this.range = range;
        this.topicTypes = topicTypes;
        this.valueClass = valueClass;
        this.withProperties = withProperties;
        this.limit = limit;
        this.maximumResultSize = maximumResultSize;
        this.deepBranchDepth = deepBranchDepth;
        this.deepBranchLimit = deepBranchLimit;
        this.withUnpublishedDelayedTopics = withUnpublishedDelayedTopics;
    }

    @Override
    public FetchRequest<V> from(String topicPath) {
        // Replaces only the lower bound and keeps the current upper bound; the Limit flag is true
        // here and false in after, which otherwise builds the same range. A null path throws
        // NullPointerException before any new request is built.
        return new FetchRequestImpl<>(
            context,
            new FetchRange(
                new Limit(Objects.requireNonNull(topicPath, "topicPath is null"), true),
                range.to()),
            topicTypes,
            valueClass,
            withProperties,
            limit,
            maximumResultSize,
            deepBranchDepth,
            deepBranchLimit,
            withUnpublishedDelayedTopics);
    }

    @Override
    public FetchRequest<V> after(String topicPath) {
        // Calling from and then after leaves only the after bound, because each call replaces
        // range.from().
        return new FetchRequestImpl<>(
            context,
            new FetchRange(
                new Limit(Objects.requireNonNull(topicPath, "topicPath is null"), false),
                range.to()),
            topicTypes,
            valueClass,
            withProperties,
            limit,
            maximumResultSize,
            deepBranchDepth,
            deepBranchLimit,
            withUnpublishedDelayedTopics);
    }

    @Override
    public FetchRequest<V> to(String topicPath) {
        // Replaces only the upper bound and keeps range.from(), so from and to may be called in
        // either order; before differs only in passing a false flag.
        return new FetchRequestImpl<>(
            context,
            new FetchRange(
                range.from(),
                new Limit(Objects.requireNonNull(topicPath, "topicPath is null"), true)),
            topicTypes,
            valueClass,
            withProperties,
            limit,
            maximumResultSize,
            deepBranchDepth,
            deepBranchLimit,
            withUnpublishedDelayedTopics);
    }

    @Override
    public FetchRequest<V> before(String topicPath) {
        return new FetchRequestImpl<>(
            context,
            new FetchRange(
                range.from(),
                new Limit(Objects.requireNonNull(topicPath, "topicPath is null"), false)),
            topicTypes,
            valueClass,
            withProperties,
            limit,
            maximumResultSize,
            deepBranchDepth,
            deepBranchLimit,
            withUnpublishedDelayedTopics);
    }

    @Override
    public FetchRequest<V> topicTypes(Set<TopicType> types) {
        // Rejects a null or empty set up front. This also keeps EnumSet.copyOf below from failing,
        // because it cannot copy an empty collection that is not already an EnumSet.
        if (Objects.requireNonNull(types, "types is null").isEmpty()) {
            throw new IllegalArgumentException("No types specified");
        }
        for (TopicType topicType : types) {
            // Each element must belong to ALL_TYPES, and the whole set is checked before any copy
            // is made.
            if (!ALL_TYPES.contains(topicType)) {
                throw new IllegalArgumentException("Invalid topic type " + topicType);
            }
            // Applies only once withValues has set a class. A type whose data type cannot be read
            // as that class is refused, except TIME_SERIES, which is accepted here whatever the
            // class.
            if (valueClass != null && !canReadAs(topicType, valueClass)
                && topicType != TopicType.TIME_SERIES) {
                throw new IllegalArgumentException(
                    "Topic type " + topicType + " can not be read as " + valueClass);
            }
        }

        // Copies into a new EnumSet, so later changes to the caller's set cannot reach this
        // immutable request.
        return new FetchRequestImpl<>(
            context,
            range,
            EnumSet.copyOf(types),
            valueClass,
            withProperties,
            limit,
            maximumResultSize,
            deepBranchDepth,
            deepBranchLimit,
            withUnpublishedDelayedTopics);
    }

    @Override
    public <T> FetchRequest<T> withValues(Class<? extends T> classOfT) {
        Set<TopicType> selectedTopicTypes;
        // With a class set, every selected type that cannot be read as that class is dropped
        // rather than rejected. For example, if only one of two selected types can be read as the
        // class, the new request keeps just that one type.
        if (classOfT != null) {
            // Works on a copy so that this request's own type set stays unchanged while types are
            // removed.
            selectedTopicTypes = EnumSet.copyOf(topicTypes);
            for (TopicType topicType : topicTypes) {
                if (!canReadAs(topicType, classOfT)) {
                    selectedTopicTypes.remove(topicType);
                }
            }
            // Fails only when no type is left, so the filtered request keeps at least one type.
            if (selectedTopicTypes.isEmpty()) {
                throw new IllegalArgumentException("No selected topic types can be read as " + classOfT);
            }
        }
        else {
            // A null class keeps the current types and turns values off in the query.
            selectedTopicTypes = topicTypes;
        }
        return new FetchRequestImpl<>(
            context,
            range,
            selectedTopicTypes,
            classOfT,
            withProperties,
            limit,
            maximumResultSize,
            deepBranchDepth,
            deepBranchLimit,
            withUnpublishedDelayedTopics);
    }

    @Override
    public FetchRequest<V> withProperties() {
        return new FetchRequestImpl<>(
            context,
            range,
            topicTypes,
            valueClass,
            true,
            limit,
            maximumResultSize,
            deepBranchDepth,
            deepBranchLimit,
            withUnpublishedDelayedTopics);
    }

    @Override
    public FetchRequest<V> first(int number) {
        // Stores the count as a positive limit; zero is allowed.
        return new FetchRequestImpl<>(
            context,
            range,
            topicTypes,
            valueClass,
            withProperties,
            requireNonNegative(number, "number"),
            maximumResultSize,
            deepBranchDepth,
            deepBranchLimit,
            withUnpublishedDelayedTopics);

    }

    @Override
    public FetchRequest<V> last(int number) {
        // Negation marks a count taken from the end; since -0 is 0, last(0) stores the same limit
        // as first(0).
        return new FetchRequestImpl<>(
            context,
            range,
            topicTypes,
            valueClass,
            withProperties,
            -requireNonNegative(number, "number"),
            maximumResultSize,
            deepBranchDepth,
            deepBranchLimit,
            withUnpublishedDelayedTopics);
    }

    @Override
    public FetchRequest<V> maximumResultSize(int maximum) {
        // Clamps the value to the context's maximum message size. For example, with a maximum of
        // 1000, maximumResultSize(5000) stores 1000 and maximumResultSize(200) stores 200. A
        // negative value throws before the clamp is applied.
        return new FetchRequestImpl<>(
            context,
            range,
            topicTypes,
            valueClass,
            withProperties,
            limit,
            Math.min(context.getMaximumMessageSize(), requireNonNegative(maximum, "maximumSize")),
            deepBranchDepth,
            deepBranchLimit,
            withUnpublishedDelayedTopics);
    }

    @Override
    public FetchRequest<V> limitDeepBranches(int deepBranchDepth, int deepBranchLimit) {
        // Each value is validated on its own, and zero is accepted for both.
        return new FetchRequestImpl<>(
            context,
            range,
            topicTypes,
            valueClass,
            withProperties,
            limit,
            maximumResultSize,
            requireNonNegative(deepBranchDepth, "deepBranchDepth"),
            requireNonNegative(deepBranchLimit, "deepBranchLimit"),
            withUnpublishedDelayedTopics);
    }

    @Override
    public FetchRequest<V> withUnpublishedDelayedTopics() {
        return new FetchRequestImpl<>(
            context,
            range,
            topicTypes,
            valueClass,
            withProperties,
            limit,
            maximumResultSize,
            deepBranchDepth,
            deepBranchLimit,
            true);
    }

    @Override
    public CompletableFuture<FetchResult<V>> fetch(TopicSelector topics) {
        // Turns the builder's settings into the query sent to the server. Only whether a value
        // class is set goes into the query; the class itself stays local and is used for decoding.
        final FetchQuery query = new FetchQuery(
            Objects.requireNonNull(topics, "topics is null").getExpression(),
            range,
            topicTypes,
            valueClass != null,
            withProperties,
            limit,
            maximumResultSize,
            deepBranchDepth,
            deepBranchLimit,
            withUnpublishedDelayedTopics);

        // Decoding runs when the reply arrives, using the value class held by this instance and
        // the context's type maps. An exception thrown while decoding completes the returned
        // future exceptionally instead of being thrown here.
        return context.service()
            .sendCommand(query)
            .thenApply(r -> FetchResultImpl.create(valueClass, r, context.topicTypeToDataType(), context.getDataTypes()));
    }

    @Override
    public CompletableFuture<FetchResult<V>> fetch(String topics) {
        // Parses the expression with the context's parser and delegates; any exception from
        // parsing reaches the caller directly rather than through the future.
        return fetch(context.selectorParser().parse(Objects.requireNonNull(topics, "topics is null")));
    }

    /**
     * Test whether a topic of the given type can be read as the given class.
     *
     * @param topicType
     *            the topic type
     * @param targetClass
     *            the class to read
     * @return true if the topic type can read as the given class
     */
    private boolean canReadAs(TopicType topicType, Class<?> targetClass) {
        // Time series types are checked against the shared event data type rather than looked up
        // in the context map.
        if (topicType == TopicType.TIME_SERIES) {
            return TIME_SERIES_DATA_TYPE.canReadAs(targetClass);
        }
        else {
            // Other types use the data type the context maps them to, so the answer depends on
            // that data type's own readAs rules.
            DataType<?> dataType = context.topicTypeToDataType().get(topicType);
            return dataType.canReadAs(targetClass);
        }
    }

    private static int requireNonNegative(int n, String parameter) {
        // Used for counts, sizes and depths; zero passes and is returned unchanged.
        if (n < 0) {
            throw new IllegalArgumentException(parameter + " must be non-negative");
        }
        return n;
    }
}
