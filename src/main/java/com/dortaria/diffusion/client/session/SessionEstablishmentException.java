package com.dortaria.diffusion.client.session;

/**
 * A type of {@link SessionClosedException} that indicates that a
 * problem occurred while a session was being established.
 *
 */
public class SessionEstablishmentException extends SessionClosedException {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -1305460330313652757L;

    /**
     * Constructor.
     *
     * @param message The failure description.
     */
    public SessionEstablishmentException(String message) {
        // The message reaches the base RuntimeException unchanged through each parent constructor.
        super(message);
    }

    /**
     * Constructor.
     *
     * @param cause The cause of failure.
     */
    public SessionEstablishmentException(Throwable cause) {
        // Supplies its own establishment message rather than the closed message the parent's cause
        // constructor would use.
        this("The session failed to be established. No further operations are possible", cause);
    }

    /**
     * Constructor.
     *
     * @param description The failure description.
     * @param cause The cause of failure.
     */
    public SessionEstablishmentException(String description, Throwable cause) {
        // Public here, though the same constructor is protected in the parent, so callers can set
        // both description and cause.
        super(description, cause);
    }
}
