package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.session.impl.InternalSessionId;

/**
 * Used internally within a cluster to communicate the nature of a session.
 *
 */
public interface SessionDescription extends AuthenticatedPrincipal {

    /**
     * @return the {@link InternalConnectionType} of the session
     */
    InternalConnectionType getConnectionType();

    /**
     * @return the {@link ProtocolVersion} of the session's protocol.
     */
    ProtocolVersion getProtocolVersionInternal();

    /**
     * @return the {@link InternalSessionId} of the session
     */
    InternalSessionId getSessionId();

}
