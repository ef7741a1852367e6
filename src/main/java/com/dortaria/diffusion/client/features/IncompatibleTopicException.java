package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * This exception is thrown when a topic already exists on the server and is
 * incompatible with the given topic specification.
 *
 */
public final class IncompatibleTopicException extends SessionException {
    /**
     * Fixed serialVersionUID keeps serialized instances compatible while the field layout is
     * unchanged.
     */
    private static final long serialVersionUID = -1053967271649066705L;

    /**
     * Constructor.
     *
     * @param message The error message.
     */
    public IncompatibleTopicException(String message) {
        super(message);
    }
}
