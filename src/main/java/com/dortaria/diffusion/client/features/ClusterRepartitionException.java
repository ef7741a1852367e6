package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.callbacks.ErrorReason;

/**
 * This exception is thrown when the cluster was repartitioning and the
 * request could not be routed.
 *
 */
public final class ClusterRepartitionException extends ClusterRoutingException {
    /**
     * Fixed serialVersionUID keeps serialized instances compatible while the field layout is
     * unchanged.
     */
    private static final long serialVersionUID = 6202769306842759203L;

    /**
     * Constructor.
     */
    public ClusterRepartitionException() {
        // Extends ClusterRoutingException, so code catching routing failures also catches
        // repartitioning.
        super(ErrorReason.CLUSTER_REPARTITION.getDescription());
    }

    /**
     * Constructor.
     *
     * @param message The error message.
     */
    public ClusterRepartitionException(String message) {
        super(message);
    }
}
