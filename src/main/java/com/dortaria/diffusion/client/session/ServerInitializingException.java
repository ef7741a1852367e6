package com.dortaria.diffusion.client.session;

/**
 * Exception thrown when there is a temporary problem establishing a session and the client is advised to attempt to
 * reconnect at a later time.
 *
 */
public final class ServerInitializingException extends SessionEstablishmentTransientException {

    /**
     * Generated serial version UID.
     */
    private static final long serialVersionUID = -8006872366554436931L;

    /**
     * Constructor.
     *
     * @param message The failure description.
     */
    public ServerInitializingException(String message) {
        // Passes the message unchanged, so it reads exactly as given in getMessage and in any log
        // of a failed session.
        super(message);
    }

}
