/*
 * Wraps the list of session metric collectors returned by a service query so it can be serialised
 * and compared as one value. Equality, hashing and text all delegate to that list, so two results
 * are equal only when they hold equal collectors in the same order.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollector;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Value type for service query of the configured session metric collectors.
 */
@Immutable
public final class SessionMetricCollectorList {
    private final List<SessionMetricCollector> collectors;

    public SessionMetricCollectorList(List<SessionMetricCollector> result) {
        // Stores the caller's list by reference; getCollectors returns that same list.
        this.collectors = result;
    }

    public List<SessionMetricCollector> getCollectors() {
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
        if (!(o instanceof SessionMetricCollectorList)) {
            return false;
        }
        SessionMetricCollectorList other = (SessionMetricCollectorList) o;
        return collectors.equals(other.collectors);
    }

    @Override
    public String toString() {
        return collectors.toString();
    }
}
