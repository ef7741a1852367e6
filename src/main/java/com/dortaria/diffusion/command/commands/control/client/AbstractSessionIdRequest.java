package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * Superclass for requests that carry a Session ID.
 */
@Immutable
public abstract class AbstractSessionIdRequest {

    private final InternalSessionId sessionId;

    /**
     * Constructor.
     *
     * @param sessionId the Session ID
     */
    protected AbstractSessionIdRequest(InternalSessionId sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @return the Session ID associated with the request.
     */
    public final InternalSessionId getSessionId() {
        return sessionId;
    }
    
    @Override
    public int hashCode() {
        // Only the session ID is hashed here, so it must not be null. Subclasses fold their own
        // fields into this value.
        return sessionId.hashCode();
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // This matches the exact class, not instanceof, so different request types with equal
        // session IDs never compare equal. Subclass equals methods cast only after this check has
        // passed.
        if (null == o || getClass() != o.getClass()) {
            return false;
        }

        final AbstractSessionIdRequest other = (AbstractSessionIdRequest) o;
        return sessionId.equals(other.sessionId);
    }
    
    /**
     * This is final, so every request prints as "SimpleName [details]". Subclasses add fields by
     * overriding appendStringDetails.
     */
    @Override
    public final String toString() {
        final StringBuilder result = new StringBuilder(50);
        result.append(getClass().getSimpleName()).append(" [");

        appendStringDetails(result);
        result.append(']');

        return result.toString();
    }

    /**
     * Append details to toString() result.
     * @param result the StringBuilder to append to
     */
    protected void appendStringDetails(StringBuilder result) {
        result.append(sessionId);
    }
    
}
