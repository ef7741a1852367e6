package com.dortaria.diffusion.statistics.metriccollectors;

import net.jcip.annotations.Immutable;

/**
 * Common behaviour for {@link SessionMetricCollector} and {@link TopicMetricCollector}.
 */
@Immutable
public abstract class AbstractMetricCollector {

    private final String name;
    private final boolean exportToPrometheus;

    /**
     * Constructor.
     *
     * @throws IllegalArgumentException if {@code name} is empty.
     */
    protected AbstractMetricCollector(String name, boolean exportToPrometheus) {
        // A null name fails here with NullPointerException before the emptiness check, and a name
        // of only spaces passes.
        if (name.length() == 0) {
            throw new IllegalArgumentException("Name cannot be empty");
        }
        this.name = name;
        this.exportToPrometheus = exportToPrometheus;
    }

    /**
     * @return the name
     */
    public final String getName() {
        return name;
    }

    /**
     * @return the exportToPrometheus flag
     */
    public final boolean isExportToPrometheus() {
        return exportToPrometheus;
    }

    @Override
    public int hashCode() {
        // Subclasses start their hash from this value, so name and flag must stay in both this and
        // equalFields to keep equal objects hashing alike.
        int result = name.hashCode();
        result = 31 * result + Boolean.hashCode(exportToPrometheus);
        return result;
    }

    /**
     * Test base fields for equality.
     * @param o The object to compare.
     * @return {@code true} if equal.
     */
    protected final boolean equalFields(AbstractMetricCollector o) {
        // Protected and final so subclass equals methods compare the base fields the same way,
        // without a base equals to override.
        return name.equals(o.name) && exportToPrometheus == o.exportToPrometheus;
    }

    @Override
    public String toString() {
        return
            "name=\"" + name + "\", " +
            "exportToPrometheus=" + exportToPrometheus;
    }
}
