package com.dortaria.diffusion.command.commands.control;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.NotThreadSafe;

/**
 * Base class for objects that carry a conversation context.
 */
@NotThreadSafe
public abstract class AbstractContextInjectable implements ContextInjectable {
    /**
     * Null means unset. Once a non-null context is stored it is fixed, because setContext rejects
     * a second value.
     */
    private ConversationId context;

    /**
     * Constructor.
     *
     * @param context the initial context, may be null
     */
    protected AbstractContextInjectable(ConversationId context) {
        this.context = context;
    }

    @Override
    public final void setContext(ConversationId context) {
        // Only an unset context may be replaced. Setting null while unset is allowed and leaves
        // the context unset.
        if (this.context != null) {
            throw new IllegalStateException("Context is already set");
        }
        this.context = context;
    }

    @Override
    public final ConversationId getContext() {
        // Code that may see an unset context, such as toString or equals, must use
        // getContextUnchecked instead.
        if (context == null) {
            throw new IllegalStateException("Context has not been set");
        }
        return context;
    }

    /**
     * Returns the context without checking whether it has been set.
     *
     * @return The context, possibly null
     */
    protected final ConversationId getContextUnchecked() {
        return context;
    }

    @Override
    public int hashCode() {
        return context == null ? 0 : context.hashCode();
    }

    /**
     * @param o Other object to compare with
     * @return Whether we are identical
     */
    @Override
    public boolean equals(Object o) {
        // Requires an exact class match. Two objects whose contexts are both unset compare equal
        // here.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AbstractContextInjectable other = (AbstractContextInjectable) o;
        ConversationId otherContext = other.getContextUnchecked();
        if (context == null) {
            return otherContext == null;
        } else {
            return context.equals(otherContext);
        }
    }
}
