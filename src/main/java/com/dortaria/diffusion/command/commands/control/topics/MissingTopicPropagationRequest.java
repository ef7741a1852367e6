package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * Request to propagate a missing topic notification for a session and selector expression.
 * Unlike {@link MissingTopicRequest}, it carries no conversation id.
 */
@Immutable
public final class MissingTopicPropagationRequest {

    private final InternalSessionId sessionId;
    private final String selectorExpression;

    /**
     * Constructor.
     *
     * @param sessionId an {@link InternalSessionId}
     * @param selectorExpression a {@link String}
     */
    public MissingTopicPropagationRequest(
        final InternalSessionId sessionId,
        final String selectorExpression) {
        // Neither argument is checked, but both must be non-null, because hashCode and equals
        // dereference them.
        this.sessionId = sessionId;
        this.selectorExpression = selectorExpression;
    }

    /**
     * @return the {@link InternalSessionId}
     */
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    /**
     * @return the selector expression
     */
    public String getSelectorExpression() {
        return selectorExpression;
    }

    @Override
    public int hashCode() {
        // This uses the same formula as SubscriptionRequest. Equal hashes across the two classes
        // are possible, but equals never matches across them.
        return sessionId.hashCode() * 31 + selectorExpression.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        // The class is final, so a MissingTopicRequest or SubscriptionRequest with the same fields
        // is never equal to this one.
        if (!(o instanceof MissingTopicPropagationRequest)) {
            return false;
        }
        final MissingTopicPropagationRequest other = (MissingTopicPropagationRequest) o;
        return sessionId.equals(other.sessionId) &&
               selectorExpression.equals(other.selectorExpression);
    }

    @Override
    public String toString() {
        // Unlike the neighbouring request classes, this prints its fields in parentheses, for
        // example MissingTopicPropagationRequest(id, x).
        return String.format(
            "%s(%s, %s)",
            getClass().getSimpleName(),
            sessionId,
            selectorExpression);
    }
}
