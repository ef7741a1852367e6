package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * This exception is thrown when a topic update fails.
 *
 */
public final class UpdateFailedException extends SessionException {
    /**
     * Fixed serialVersionUID keeps serialized instances compatible while fields stay unchanged.
     */
    private static final long serialVersionUID = 4544493671656316301L;

    /**
     * Constructor.
     *
     * @param message The error message.
     */
    public UpdateFailedException(String message) {
        // The message goes to the SessionException base. This class carries nothing else, so its
        // type alone marks a failed topic update.
        super(message);
    }
}
