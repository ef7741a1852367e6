package com.dortaria.diffusion.statistics;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Container for a request for entity class metrics.
 *
 */
@Immutable
public class MeasuredEntityClassMetricsRequest {
    private final String metricsClass;
    /**
     * May be null. The single-argument constructor sets it so, and the protocol 16 serialiser
     * always reads it back as null.
     */
    private final String serverName;

    /**
     * Constructor.
     *
     * @param metricsClass the metrics class
     * @param serverName the server name, may be null
     */
    public MeasuredEntityClassMetricsRequest(String metricsClass, String serverName) {
        this.metricsClass = metricsClass;
        this.serverName = serverName;
    }


    /**
     * Constructor with null server name.
     *
     * @param metricsClass the metrics class
     */
    public MeasuredEntityClassMetricsRequest(String metricsClass) {
        this(metricsClass, null);
    }

    /**
     * @return the metrics class
     */
    public String getMetricsClass() {
        return metricsClass;
    }

    /**
     * @return the server name
     */
    public String getServerName() {
        return serverName;
    }

    @Override
    public int hashCode() {
        // Objects.hash and Objects.equals are used because serverName may be null; a null name
        // equals only another null name.
        return Objects.hash(metricsClass, serverName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MeasuredEntityClassMetricsRequest)) {
            return false;
        }
        MeasuredEntityClassMetricsRequest other = (MeasuredEntityClassMetricsRequest) obj;
        return Objects.equals(metricsClass, other.metricsClass) && Objects.equals(serverName, other.serverName);
    }

    @Override
    public String toString() {
        return "MeasuredEntityClassMetricsRequest [metricsClass=" + metricsClass + ", serverName=" + serverName + "]";
    }

}
