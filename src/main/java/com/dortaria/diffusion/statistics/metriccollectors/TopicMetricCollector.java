/*
 * Holds one topic metric collector's settings: the base name and export flag plus a topic selector
 * string and a flag for grouping by topic type. All fields are final and set once in the
 * constructor. equals and hashCode both use all four values, so equal objects hash alike.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import net.jcip.annotations.Immutable;

/**
 * Configuration bean for topic Collections used for aggregation and rollup of
 * topic statistics, exposed externally through Prometheus.
 */
@Immutable
public final class TopicMetricCollector extends AbstractMetricCollector {

    /**
     * Must be non-null, because hashCode and equals call its methods without a null check.
     */
    private final String topicSelector;
    private final boolean groupByTopicType;

    /**
     * Constructor.
     *
     * @throws IllegalArgumentException if {@code name} is empty.
     */
    public TopicMetricCollector(
        String name,
        boolean exportToPrometheus,
        String topicSelector,
        boolean groupByTopicType) throws IllegalArgumentException {

        // An empty name is rejected here by the base class, which is why this constructor declares
        // IllegalArgumentException.
        super(name, exportToPrometheus);
        this.topicSelector = topicSelector;
        this.groupByTopicType = groupByTopicType;
    }

    /**
     * @return the topicSelector
     */
    public String getTopicSelector() {
        return topicSelector;
    }

    /**
     * @return the groupByTopicType
     */
    public boolean isGroupByTopicType() {
        return groupByTopicType;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + topicSelector.hashCode();
        // The base part already covers name and export flag; this adds the selector and then the
        // grouping flag, using the same multiply-by-31 step as the base.
        result = 31 * result + Boolean.hashCode(groupByTopicType);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TopicMetricCollector)) {
            return false;
        }
        TopicMetricCollector other = (TopicMetricCollector) o;
        // equalFields compares name and export flag, so together with these two checks every field
        // takes part, matching hashCode.
        return
            super.equalFields(other) &&
            topicSelector.equals(other.topicSelector) &&
            groupByTopicType == other.groupByTopicType;
    }

    @Override
    public String toString() {
        return super.toString() +
            ", topicSelector=" + topicSelector +
            ", groupByTopicType=" + groupByTopicType;
    }
}
