package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * This exception is thrown when registering a handler fails because of a
 * conflict with an existing handler.
 *
 */
public class HandlerConflictException extends SessionException {
    /**
     * Fixed serialVersionUID keeps serialized instances compatible. The class is not final and
     * allows subclasses.
     */
    private static final long serialVersionUID = -4410781980849001296L;

    /**
     * Constructor.
     *
     * @param message The error message
     */
    public HandlerConflictException(String message) {
        super(message);
    }
}
