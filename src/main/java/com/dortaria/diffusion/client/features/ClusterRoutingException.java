package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.SessionException;

/**
 * This exception is thrown when a cluster operation could not be routed.
 *
 */
public class ClusterRoutingException extends SessionException {
    /**
     * Fixed serialVersionUID keeps serialized instances compatible while the field layout is
     * unchanged.
     */
    private static final long serialVersionUID = -3365885433699836424L;

    /**
     * Constructor.
     */
    public ClusterRoutingException() {
        // Reuses the CLUSTER_ROUTING description so the default message matches the error reason
        // text.
        super(ErrorReason.CLUSTER_ROUTING.getDescription());
    }

    /**
     * Constructor.
     *
     * @param message The Error message.
     */
    public ClusterRoutingException(String message) {
        super(message);
    }
}
