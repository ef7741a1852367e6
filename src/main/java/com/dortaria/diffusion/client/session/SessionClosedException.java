package com.dortaria.diffusion.client.session;

/**
 * A {@link RuntimeException} that indicates the session
 * is already closed.
 *
 */
public class SessionClosedException extends SessionException {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -2658690087333766540L;

    /**
     * Constructor.
     */
    public SessionClosedException() {
        // Delegates to the message constructor so the no-argument form still carries a
        // description.
        this("The session is closed. No further operations are possible");
    }

    /**
     * Constructor.
     *
     * @param message The failure description.
     */
    public SessionClosedException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param cause The cause of failure.
     */
    public SessionClosedException(Throwable cause) {
        // The cause keeps the fixed message instead of taking the cause's own message.
        this("The session is closed. No further operations are possible", cause);
    }

    /**
     * Constructor.
     *
     * @param description The failure description.
     * @param cause The cause of failure.
     */
    protected SessionClosedException(String description, Throwable cause) {
        // Protected, so only subclasses can pair a custom description with a cause.
        super(description, cause);
    }
}
