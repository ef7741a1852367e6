package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.session.Session;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Session.SessionError}.
 */
@Immutable
public final class SessionErrorImpl implements Session.SessionError {

    private final String message;

    private final Throwable cause;

    /**
     * Constructor.
     *
     * @param message the error message
     * @param cause the cause of the error, or null
     */
    public SessionErrorImpl(String message, Throwable cause) {
        this.message = message;
        // The cause may be null, and then toString prints the message alone.
        this.cause = cause;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Callers usually pass the cause's own text as the message, so the cause is named only
        // when it adds something.
        if (cause == null || message.equals(cause.toString())) {
            return message;
        }
        // For example, message "closed" with a cause printing "java.io.IOException: reset" gives
        // "closed (java.io.IOException: reset)".
        return message + " (" + cause + ')';
    }
}
