/*
 * Holds one session metric collector's settings: the shared name and export flag from the base
 * class, plus a session filter, a list of session property names to group by, and a flag for
 * removing metrics with no matches. Instances are built once through the constructor and only read
 * afterwards. Because equals and hashCode cover every field, equal configurations also hash alike.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Configuration bean for session Collections used for aggregation and rollup of client
 * statistics, exposed externally through Prometheus.
 */
@Immutable
public final class SessionMetricCollector extends AbstractMetricCollector {

    private final String sessionFilter;
    private final List<String> groupByProperties;
    private final boolean removeMetricsWithNoMatches;

    /**
     * Constructor.
     */
    public SessionMetricCollector(
        String name,
        boolean exportToPrometheus,
        boolean removeMetricsWithNoMatches,
        String sessionFilter,
        List<String> groupByProperties) {

        // The base constructor rejects an empty name with IllegalArgumentException before any
        // field here is set.
        super(name, exportToPrometheus);
        this.removeMetricsWithNoMatches = removeMetricsWithNoMatches;
        this.sessionFilter = sessionFilter;
        // Wraps the list in a read-only view, so callers of getGroupByProperties cannot add or
        // remove entries. A null list throws NullPointerException here.
        this.groupByProperties = Collections.unmodifiableList(groupByProperties);
    }

    /**
     * @return the removeMetricsWitNoMatches
     */
    public boolean isRemoveMetricsWitNoMatches() {
        return removeMetricsWithNoMatches;
    }

    /**
     * @return the sessionFilter
     */
    public String getSessionFilter() {
        return sessionFilter;
    }

    /**
     * @return the groupByProperties
     */
    public List<String> getGroupByProperties() {
        return groupByProperties;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + Boolean.hashCode(removeMetricsWithNoMatches);
        // sessionFilter must be non-null here and in equals, since both call its methods directly.
        // Group-by order matters because List hashCode and equals are order-sensitive.
        result = result * 31 + sessionFilter.hashCode();
        result = result * 31 + groupByProperties.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SessionMetricCollector)) {
            return false;
        }
        SessionMetricCollector other = (SessionMetricCollector) o;
        return
            super.equalFields(other) && sessionFilter.equals(other.sessionFilter) &&
            groupByProperties.equals(other.groupByProperties) &&
            removeMetricsWithNoMatches == other.removeMetricsWithNoMatches;
    }

    @Override
    public String toString() {
        return super.toString() +
            ", removeMetricsWithNoMatches=" + removeMetricsWithNoMatches +
            ", sessionFilter=" + sessionFilter +
            ", groupByProperties=" + groupByProperties;
    }
}
