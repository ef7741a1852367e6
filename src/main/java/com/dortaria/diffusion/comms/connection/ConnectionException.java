package com.dortaria.diffusion.comms.connection;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * Exception thrown when a connection error occurs.
 *
 */
@Immutable
public class ConnectionException extends IOException {
    private static final long serialVersionUID = 6095393330211961931L;

    /**
     * Construct an exception with a message.
     *
     * @param message the message.
     */
    public ConnectionException(String message) {
        // Passes an explicit null cause, so initCause cannot be called later.
        super(message, null);
    }

    /**
     * Construct an exception with a message and a cause.
     *
     * @param message the message.
     * @param cause the cause.
     */
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
