package com.dortaria.diffusion.command.commands.control;

import com.dortaria.diffusion.conversation.ConversationId;

/**
 * Interface implemented by objects which can have a context set. E.g. requests.
 */
public interface ContextInjectable {

    /**
     * Set the acting context.
     *
     * @param context the ContextId
     */
    void setContext(ConversationId context);

    /**
     * Return the context set.
     *
     * @return The ContextId
     */
    ConversationId getContext();

}
