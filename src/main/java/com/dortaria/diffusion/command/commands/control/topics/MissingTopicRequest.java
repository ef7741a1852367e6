package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.ThreadSafe;

/**
 * An internal request concerning missing topics for a session and selector expression.
 */
@ThreadSafe
public final class MissingTopicRequest extends AbstractContextInjectable {

    /**
     * Both fields must be non-null, because hashCode and equals call methods on them without
     * checks.
     */
    private final InternalSessionId sessionId;
    private final String selectorExpression;

    /**
     * Constructor.
     *
     * @param sessionId an {@link InternalSessionId}
     * @param selectorExpression a {@link String}
     */
    public MissingTopicRequest(final InternalSessionId sessionId, final String selectorExpression) {
        // Passes a null conversation id, leaving the request without a context.
        this(sessionId, selectorExpression, null);
    }

    /**
     * Constructor.
     *
     * @param sessionId an {@link InternalSessionId}
     * @param selectorExpression a {@link String}
     * @param conversationID a {@link ConversationId}
     */
    public MissingTopicRequest(final InternalSessionId sessionId, final String selectorExpression, final ConversationId conversationID) {
        super(conversationID);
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
        // Starts from the superclass hash so the conversation context contributes, consistent with
        // equals also deferring to super.equals.
        int result = super.hashCode();
        result = result * 31 + sessionId.hashCode();
        result = result * 31 + selectorExpression.hashCode();
        return result;

    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        // The cast below relies on super.equals having already returned false for objects of
        // another type.
        if (!super.equals(o)) {
            return false;
        }

        MissingTopicRequest other = (MissingTopicRequest) o;

        return sessionId.equals(other.sessionId) &&
               selectorExpression.equals(other.selectorExpression);
    }

    @Override
    public String toString() {
        // Prints the session id, the selector and the conversation context, in that order.
        return String.format(
            "%s(%s, %s, %s)",
            getClass().getSimpleName(),
            sessionId,
            selectorExpression,
            super.getContextUnchecked()
        );
    }
}
