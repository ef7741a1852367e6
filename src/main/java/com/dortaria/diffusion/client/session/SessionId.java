package com.dortaria.diffusion.client.session;

/**
 * The session id is a unique identifier for a session.
 *
 */
public interface SessionId {

    /**
     * Redeclared with equals so implementations keep the two consistent, as ids are used as keys.
     */
    @Override
    int hashCode();

    @Override
    boolean equals(Object other);

    @Override
    String toString();
}
