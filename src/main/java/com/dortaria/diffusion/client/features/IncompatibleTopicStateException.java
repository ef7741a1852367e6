package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * This exception is thrown when an topic operation is not performed because it
 * is managed by a component that prohibits external updates.
 *
 */
public final class IncompatibleTopicStateException extends SessionException {
    /**
     * Fixed serialVersionUID keeps serialized instances compatible while the field layout is
     * unchanged.
     */
    private static final long serialVersionUID = 4873459827146350040L;

    /**
     * Constructor.
     *
     * @param message The error message.
     */
    public IncompatibleTopicStateException(String message) {
        super(message);
    }
}
