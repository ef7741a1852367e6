package com.dortaria.diffusion.client.features.control.topics;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * Exception thrown when a routing subscription request fails.
 */
public final class RoutingSubscriptionException extends SessionException {

    /**
     * Fixed so serialized instances stay compatible; changing it makes previously serialized
     * exceptions fail to deserialize.
     */
    private static final long serialVersionUID = -3204953417688209437L;

    /**
     * Constructor.
     *
     * @param message the exception message
     */
    public RoutingSubscriptionException(String message) {
        super(message);
    }
}
