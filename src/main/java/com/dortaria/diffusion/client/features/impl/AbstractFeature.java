package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import net.jcip.annotations.Immutable;

/**
 * Base implementation for all client features.
 */
@Immutable
public abstract class AbstractFeature {

    /**
     * Both references are fixed at construction and never reassigned, which is what makes the
     * class immutable.
     */
    private final Session session;
    private final InternalSession internalSession;


    /**
     * Constructor
     *
     * @param session the owning session
     * @param internalSession the internal session
     */
    protected AbstractFeature(Session session, InternalSession internalSession) {
        this.session = session;
        this.internalSession = internalSession;
    }


    /**
     * @return the owning session
     */
    public final Session getSession() {
        return session;
    }

    /**
     * @return the internal session
     */
    protected final InternalSession internalSession() {
        return internalSession;
    }

    /**
     * @return the protocol version for the connection
     */
    protected final ProtocolVersion getProtocolVersion() {
        return internalSession.getProtocolVersion();
    }


    @Override
    public final String toString() {
        // Includes the session id so that logs can tell features of different sessions apart.
        return getClass().getSimpleName() + "-" + internalSession.getSessionId();
    }
}
