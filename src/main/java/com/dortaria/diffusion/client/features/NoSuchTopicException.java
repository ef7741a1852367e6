package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * This exception is thrown when a topic is not known to the server.
 *
 */
public final class NoSuchTopicException extends SessionException {
    /**
     * Fixed serialVersionUID keeps serialized instances compatible while fields stay unchanged.
     */
    private static final long serialVersionUID = -4642294335962494769L;

    /**
     * Constructor with message string.
     *
     * @param message The error message.
     */
    public NoSuchTopicException(String message) {
        super(message);
    }
}
