package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.conversation.ConversationSet;

/**
 * Defines the types available to the service subsystem.
 */
public interface ServiceWiring {

    /**
     * @return The service locator
     */
    ServiceLocator getServiceLocator();

    /**
     * @return The conversation set
     */
    ConversationSet getConversations();

    /**
     * @return The toString (obligatory)
     */
    @Override
    String toString();

    /**
     * Called to notify the underlying transport that the conversation
     * set has failed
     *
     * @param cause The cause of the failure
     */
    void replaceConversationSet(Throwable cause);

}
