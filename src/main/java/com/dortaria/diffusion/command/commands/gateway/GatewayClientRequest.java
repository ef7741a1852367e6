package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * A gateway request together with the session id of the gateway client.
 */
@Immutable
public final class GatewayClientRequest {
    private final InternalSessionId theSessionId;
    private final GatewayRequest theRequest;

    /**
     * Constructor.
     *
     * @param sessionId The session id of the gateway client.
     * @param request request the gateway request
     */
    public GatewayClientRequest(InternalSessionId sessionId, GatewayRequest request) {
        theSessionId = sessionId;
        theRequest = request;
    }

    /**
     * @return the session id of the gateway client.
     */
    public InternalSessionId getSessionId() {
        return theSessionId;
    }

    /**
     * @return the gateway request
     */
    public GatewayRequest getRequest() {
        return theRequest;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The standard 31-multiplier combination. Both fields must be non-null, or this throws
        // NullPointerException.
        result = prime * result + theRequest.hashCode();
        result = prime * result + theSessionId.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GatewayClientRequest)) {
            return false;
        }
        GatewayClientRequest other = (GatewayClientRequest) obj;
        // Equal only when both the session and the request match; the same request from another
        // session is a different value.
        return theSessionId.equals(other.theSessionId)
            && theRequest.equals(other.theRequest);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
            + " [SessionId=" + theSessionId
            + ", Request=" + theRequest
            + "]";
    }
}
