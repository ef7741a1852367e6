package com.dortaria.diffusion.statistics;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A container class for measured entity class metrics.
 *
 */
@Immutable
public final class MeasuredEntityClassMetrics {

    private final List<String> metricNames;
    /**
     * Keys are dimension value lists, each mapped to metric key lists and their long arrays.
     * LongValuesMap makes those arrays compare and hash by content, which equals and hashCode
     * below rely on.
     */
    private final Map<List<String>, LongValuesMap<List<String>>> values;

    /**
     * Constructor.
     *
     * @param metricNames the names of the metrics included in the measured entity class
     * @param values a map of dimensions of the metrics to the maps of metric keys to their values.
     */
    public MeasuredEntityClassMetrics(
            List<String> metricNames,
            Map<List<String>, LongValuesMap<List<String>>> values) {
        this.metricNames = metricNames;
        this.values = values;
    }

    /**
     * @return the names of the metrics included in the measured entity class
     */
    public List<String> getMetricNames() {
        return metricNames;
    }

    /**
     * @return a map of dimensions of the metrics to the maps of metric keys to their values.
     */
    public Map<List<String>, LongValuesMap<List<String>>> getValues() {
        return values;
    }

    @Override
    public int hashCode() {
        // Both fields must be non-null; they are dereferenced here and in equals.
        return metricNames.hashCode() + 31 * values.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof MeasuredEntityClassMetrics)) {
            return false;
        }

        MeasuredEntityClassMetrics other = (MeasuredEntityClassMetrics) o;
        return metricNames.equals(other.metricNames) && values.equals(other.values);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + metricNames + ", " + values + "]";
    }

}
