package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * Request to close a client session.
 */
@Immutable
public final class CloseClientRequest extends AbstractSessionIdRequest {
    private final String reason;
    
    /**
     * The reason must be non-null because hashCode and equals dereference it. It is not added to
     * toString, which shows only the session ID.
     */
    CloseClientRequest(InternalSessionId sessionId, String reason) {
        super(sessionId);
        this.reason = reason;
    }

    /**
     * Constructor.
     *
     * @param sessionId the Session ID of the client to be closed
     */
    public CloseClientRequest(InternalSessionId sessionId) {
        // Supplying the empty reason keeps hashCode and equals from dereferencing null.
        this(sessionId, "");
    }

    /**
     * @return the reason for terminating the client
     */
    public String getReason() {
        return reason;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + reason.hashCode();
        return result;
    }
    
    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            return false;
        }

        final CloseClientRequest other = (CloseClientRequest) o;
        return reason.equals(other.reason);
    }
}
