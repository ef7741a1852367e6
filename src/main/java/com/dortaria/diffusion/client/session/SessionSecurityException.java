package com.dortaria.diffusion.client.session;

/**
 * An exception thrown when an error occurs which indicates that an action could not be performed by the session
 * because of a security constraint being breached.
 *
 */
public class SessionSecurityException extends SessionException {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -4306256298762792308L;

    /**
     * Constructor.
     */
    public SessionSecurityException() {
        // Delegates so the no-argument form still has a description.
        this("The session operation failed due to a violated security constraint");
    }

    /**
     * Constructor.
     *
     * @param description The failure description.
     */
    public SessionSecurityException(String description) {
        super(description);
    }

    /**
     * Constructor.
     *
     * @param description The failure description.
     * @param cause The cause of failure.
     */
    public SessionSecurityException(String description, Throwable cause) {
        // Keeps the cause so the underlying security failure stays in the stack trace.
        super(description, cause);
    }
}
