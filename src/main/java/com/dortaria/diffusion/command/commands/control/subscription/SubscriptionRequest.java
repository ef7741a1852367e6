package com.dortaria.diffusion.command.commands.control.subscription;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * Request to subscribe or unsubscribe a session to or from the topics matching a selector.
 */
@Immutable
public final class SubscriptionRequest {

    private final InternalSessionId sessionId;
    private final String selectorExpression;

    /**
     * Constructor.
     *
     * @param sessionId the session the request applies to
     * @param selectorExpression the topic selector expression
     */
    public SubscriptionRequest(InternalSessionId sessionId, String selectorExpression) {
        // The request holds no subscribe or unsubscribe flag. A subscription and an unsubscription
        // for the same session and selector are therefore equal.
        this.sessionId = sessionId;
        this.selectorExpression = selectorExpression;
    }

    /**
     * @return the session id
     */
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    /**
     * @return the topic selector expression
     */
    public String getSelectorExpression() {
        return selectorExpression;
    }

    @Override
    public int hashCode() {
        // Both fields must be non-null. Field order matters: the session's hash is multiplied by
        // 31 and the selector's is added.
        return 31 * sessionId.hashCode() + selectorExpression.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SubscriptionRequest)) {
            return false;
        }
        final SubscriptionRequest other = (SubscriptionRequest) o;
        // The selector is compared as an exact string, not by the topics it matches.
        return sessionId.equals(other.sessionId)
            && selectorExpression.equals(other.selectorExpression);
    }

    @Override
    public String toString() {
        return String.format(
            "%s[%s, %s]",
            getClass().getSimpleName(),
            sessionId,
            selectorExpression);
    }
}
