package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * The {@link FetchQuery} defines the parameters of a query.
 *
 */
@Immutable
public final class FetchQuery {

    /**
     * Two queries are equal only when all ten fields match; equals and hashCode both dereference
     * selector, range and topicTypes, so these must be non-null.
     */
    private final String selector;
    private final FetchRange range;
    private final Set<TopicType> topicTypes;
    private final boolean withValues;
    private final boolean withProperties;
    private final int limit;
    private final int maximumResultSize;
    private final int deepBranchDepth;
    private final int deepBranchLimit;
    private final boolean withUnpublishedDelayedTopics;

    /**
     * Constructor.
     *
     * @param selector the topic selector for the query
     * @param range the range query to apply on the paths
     * @param topicTypes the topic types to include in the result
     * @param withValues {@code true} if topic values should be returned
     * @param withProperties {@code true} if topic property maps should be
     * returned
     * @param limit the maximum number of matching topics to return
     * @param maximumResultSize the maximum number of results to return
     * @param deepBranchDepth the maximum depth of deep branches
     * @param deepBranchLimit the limit on the deep branch results to include in
     * the topic tree
     * @param withUnpublishedDelayedTopics true to include unpublished delayed
     * topics
     */
    public FetchQuery(
        String selector,
        FetchRange range,
        Set<TopicType> topicTypes,
        boolean withValues,
        boolean withProperties,
        int limit,
        int maximumResultSize,
        int deepBranchDepth,
        int deepBranchLimit,
        boolean withUnpublishedDelayedTopics) {
        // The flag for unpublished delayed topics is only carried on the wire by the protocol 18
        // serialiser; earlier readers always pass false.
        this.withUnpublishedDelayedTopics = withUnpublishedDelayedTopics;
        this.selector = Objects.requireNonNull(selector);
        // Range is not null-checked here, but hashCode and equals dereference it, so a null range
        // makes those methods throw NullPointerException.
        this.range = range;
        // The topic types are copied into a new EnumSet, so later changes to the caller's set do
        // not alter this query; an empty set makes EnumSet.copyOf throw IllegalArgumentException
        // because it cannot infer the enum type.
        this.topicTypes = EnumSet.copyOf(Objects.requireNonNull(topicTypes));
        this.withValues = withValues;
        this.withProperties = withProperties;
        this.limit = limit;
        this.maximumResultSize = maximumResultSize;
        this.deepBranchDepth = deepBranchDepth;
        this.deepBranchLimit = deepBranchLimit;
    }

    /**
     * Get the selector.
     *
     * @return the selector
     */
    public String getSelector() {
        return selector;
    }

    /**
     * Get the fetch range.
     *
     * @return the range
     */
    public FetchRange getRange() {
        return range;
    }

    /**
     * Get the topic types.
     *
     * @return the topic types
     */
    public Set<TopicType> getTopicTypes() {
        // This returns the internal EnumSet directly, so a caller that modifies the returned set
        // changes this query.
        return topicTypes;
    }

    /**
     * Get whether or not topic values will be included in the response.
     *
     * @return the with values flag
     */
    public boolean isWithValues() {
        return withValues;
    }

    /**
     * Get whether or not topic properties maps will be included in the
     * response.
     *
     * @return the with properties flag
     */
    public boolean isWithProperties() {
        return withProperties;
    }

    /**
     * Get the maximum number of matched topic details to include in the result.
     *
     * @return the limit
     */
    public int getLimit() {
        return limit;
    }

    /**
     * Get the maximum number of items in the result.
     *
     * @return the maximum number of results
     */
    public int getMaximumResultSize() {
        return maximumResultSize;
    }

    /**
     * @return the deepBranchDepth
     */
    public int getDeepBranchDepth() {
        return deepBranchDepth;
    }

    /**
     * @return the deepBranchLimit
     */
    public int getDeepBranchLimit() {
        return deepBranchLimit;
    }

    /**
     * @return the flag indicating whether to include unpublished delayed
     * topics.
     */
    public boolean isWithUnpublishedDelayedTopics() {
        return withUnpublishedDelayedTopics;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + selector.hashCode();
        result = prime * result + range.hashCode();
        result = prime * result + topicTypes.hashCode();
        result = prime * result + Boolean.hashCode(withValues);
        result = prime * result + Boolean.hashCode(withProperties);
        // The integer fields are added straight into the hash; int overflow simply wraps, which is
        // harmless for a hash code.
        result = prime * result + limit;
        result = prime * result + maximumResultSize;
        result = prime * result + deepBranchDepth;
        result = prime * result + deepBranchLimit;
        result = prime * result + Boolean.hashCode(withUnpublishedDelayedTopics);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FetchQuery)) {
            return false;
        }
        final FetchQuery other = (FetchQuery) obj;
        return selector.equals(other.selector)
            && range.equals(other.range)
            && topicTypes.equals(other.topicTypes)
            && withValues == other.withValues
            && withProperties == other.withProperties
            && limit == other.limit
            && maximumResultSize == other.maximumResultSize
            && deepBranchDepth == other.deepBranchDepth
            && deepBranchLimit == other.deepBranchLimit
            && withUnpublishedDelayedTopics == other.withUnpublishedDelayedTopics;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(200);
        sb.append("FetchQuery [selector=")
            .append(selector)
            .append(", range=")
            .append(range)
            .append(", topicTypes=")
            .append(topicTypes)
            .append(", withValues=")
            .append(withValues)
            .append(", withProperties=")
            .append(withProperties)
            .append(", limit=")
            .append(limit)
            .append(", maximumResultSize=")
            .append(maximumResultSize)
            .append(", deepBranchDepth=")
            .append(deepBranchDepth)
            .append(", deepBranchLimit=")
            .append(deepBranchLimit)
            .append(", withUnpublishedDelayedTopics=")
            .append(withUnpublishedDelayedTopics)
            .append(']');
        return sb.toString();
    }
}
