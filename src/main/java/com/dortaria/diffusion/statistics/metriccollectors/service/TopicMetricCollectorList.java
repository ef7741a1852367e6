/*
 * Wraps the list of topic metric collectors returned by a service query so it can be serialised
 * and compared as one value. Equality, hashing and text all delegate to that list, so two results
 * are equal only when they hold equal collectors in the same order.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollector;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Value type for service query of the configured topic metric collectors.
 */
@Immutable
public final class TopicMetricCollectorList {
    private final List<TopicMetricCollector> collectors;

    public TopicMetricCollectorList(List<TopicMetricCollector> result) {
        // Stores the caller's list by reference; getCollectors returns that same list.
        this.collectors = result;
    }

    public List<TopicMetricCollector> getCollectors() {
        return collectors;
    }

    @Override
    public int hashCode() {
        return collectors.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TopicMetricCollectorList)) {
            return false;
        }
        TopicMetricCollectorList other = (TopicMetricCollectorList) o;
        return collectors.equals(other.collectors);
    }

    @Override
    public String toString() {
        return collectors.toString();
    }
}
