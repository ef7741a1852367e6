package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * This exception is thrown when a topic update fails because its update
 * constraint was not satisfied.
 *
 */
public final class UnsatisfiedConstraintException extends SessionException {
    /**
     * Fixed serialVersionUID keeps serialized instances compatible while fields stay unchanged.
     */
    private static final long serialVersionUID = -524162515802970666L;

    /**
     * Constructor.
     *
     * @param message The error message.
     */
    public UnsatisfiedConstraintException(String message) {
        // Only the message is kept, in the base. Callers tell an unmet constraint apart from other
        // update failures by this exception type alone.
        super(message);
    }
}
