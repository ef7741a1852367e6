package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

/**
 * An exception that signals that a registered handler has had an error.
 *
 */
public final class RegisteredHandlerException
    extends DiffusionRuntimeException {
    private static final long serialVersionUID = 1746609134145186499L;

    /**
     * Constructor.
     * @param cause
     *            the cause to wrap
     */
    public RegisteredHandlerException(Throwable cause) {
        // Wraps the handler's failure as the cause, so the original exception and its stack trace
        // are kept.
        super(cause);
    }
}
