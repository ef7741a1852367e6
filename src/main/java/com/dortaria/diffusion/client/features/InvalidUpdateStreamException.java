package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * This exception is thrown when a stream cannot be used for updating.
 *
 */
public final class InvalidUpdateStreamException extends SessionException {
    /**
     * Fixed serialVersionUID keeps serialized instances compatible while the field layout is
     * unchanged.
     */
    private static final long serialVersionUID = 7356400780107090724L;

    /**
     * Constructor.
     *
     * @param message The error message.
     */
    public InvalidUpdateStreamException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param cause An exception that led to the stream not being valid for updates.
     */
    public InvalidUpdateStreamException(Throwable cause) {
        // Keeps the underlying failure instead of a message, for when the stream became unusable
        // because of it.
        super(cause);
    }
}
