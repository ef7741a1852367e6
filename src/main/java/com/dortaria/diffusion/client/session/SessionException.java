package com.dortaria.diffusion.client.session;

/**
 * A generic {@link RuntimeException} that indicates something went wrong in a
 * session.
 *
 */
public class SessionException extends RuntimeException {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = 4656998400937006125L;

    /**
     * Constructor.
     */
    public SessionException() {
        // Leaves message and cause both null.
        super();
    }

    /**
     * Constructor.
     *
     * @param description The failure description.
     */
    public SessionException(String description) {
        // The description becomes getMessage unchanged.
        super(description);
    }

    /**
     * Constructor.
     *
     * @param cause The cause of failure.
     */
    public SessionException(Throwable cause) {
        // Per RuntimeException, the message is taken from the cause's toString, or is null when
        // the cause is null.
        super(cause);
    }

    /**
     * Constructor.
     *
     * @param description The failure description.
     * @param cause The cause of failure.
     */
    public SessionException(String description, Throwable cause) {
        // Keeps both the description and the cause for the stack trace.
        super(description, cause);
    }

}
