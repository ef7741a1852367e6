package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * This exception is thrown when a datatype is incompatible with an operation.
 *
 */
public final class IncompatibleDatatypeException extends SessionException {
    /**
     * Fixed serialVersionUID keeps serialized instances compatible while fields stay unchanged.
     */
    private static final long serialVersionUID = -3735779723026197453L;

    /**
     * Constructor.
     *
     * @param message The error message.
     */
    public IncompatibleDatatypeException(String message) {
        super(message);
    }
}
