package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * This exception is thrown when a message was not handled by its
 * recipient.
 *
 */
public final class UnhandledMessageException extends SessionException {
    /**
     * Fixed serialVersionUID keeps serialized instances compatible while fields stay unchanged.
     */
    private static final long serialVersionUID = -1923495583626187277L;

    /**
     * Constructor.
     *
     * @param message The error message.
     */
    public UnhandledMessageException(String message) {
        // The message is held only by the SessionException base, and this class adds no fields of
        // its own.
        super(message);
    }
}
