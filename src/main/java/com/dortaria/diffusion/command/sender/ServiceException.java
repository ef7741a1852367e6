package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

/**
 * Superclass for command service failure exceptions.
 */
public class ServiceException extends DiffusionRuntimeException {

    /**
     * Constructor.
     *
     * @param message the message
     * @param cause   the cause
     */
    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor for subclasses.
     */
    protected ServiceException() {
        // This is for subclasses that carry neither a message nor a cause.
        super();
    }
}
