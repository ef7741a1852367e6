package com.dortaria.diffusion.client.session;

/**
 * Exception thrown when there is a temporary problem establishing a session and
 * the client is advised to attempt to reconnect at a later time.
 *
 */
public class SessionEstablishmentTransientException extends SessionEstablishmentException {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = 3316376354885332828L;

    /**
     * Constructor.
     *
     * @param message The failure description.
     */
    public SessionEstablishmentTransientException(String message) {
        // Subclasses rely on this constructor, so removing it would break
        // ServerInitializingException.
        super(message);
    }

    /**
     * Constructor.
     *
     * @param cause The cause of failure.
     */
    public SessionEstablishmentTransientException(Throwable cause) {
        // Inherits the parent's fixed establishment message instead of one for the transient case.
        super(cause);
    }

}
