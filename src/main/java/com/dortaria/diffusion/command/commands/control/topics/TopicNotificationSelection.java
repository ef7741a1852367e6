package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * Selects or deselects the topics matching a selector expression for the topic notification
 * listener identified by a conversation id.
 */
@Immutable
public final class TopicNotificationSelection {

    private final ConversationId cid;
    private final String selectorExpression;

    /**
     * Constructor.
     *
     * @param cid the conversation id of the listener
     * @param selectorExpression the topic selector expression
     */
    public TopicNotificationSelection(ConversationId cid, String selectorExpression) {
        // Whether the topics are selected or deselected is not held here. A select and a deselect
        // with the same cid and expression are equal.
        this.cid = cid;
        this.selectorExpression = selectorExpression;
    }

    /**
     * @return the conversation id of the listener
     */
    public ConversationId getConversationId() {
        return cid;
    }

    /**
     * @return the topic selector expression
     */
    public String getSelectorExpression() {
        return selectorExpression;
    }

    @Override
    public int hashCode() {
        // cid and selectorExpression must be non-null, or hashCode throws.
        return 31 * cid.hashCode() + selectorExpression.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TopicNotificationSelection)) {
            return false;
        }
        final TopicNotificationSelection other = (TopicNotificationSelection) o;
        // The selector is compared as an exact string, so two expressions matching the same topics
        // can still be unequal.
        return cid.equals(other.cid)
            && selectorExpression.equals(other.selectorExpression);
    }

    @Override
    public String toString() {
        return String.format(
            "%s[%s, %s]",
            getClass().getSimpleName(),
            cid,
            selectorExpression);
    }
}
