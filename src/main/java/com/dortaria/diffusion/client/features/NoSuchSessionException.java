package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * This exception is thrown when a session is not known to the server.
 *
 */
public final class NoSuchSessionException extends SessionException {
    /**
     * Fixed serialVersionUID keeps serialized instances compatible while fields stay unchanged.
     */
    private static final long serialVersionUID = -9000006962258835486L;

    /**
     * Constructor.
     *
     * @param message The error message.
     */
    public NoSuchSessionException(String message) {
        super(message);
    }
}
