package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;

/**
 * The request to register a service with the server.
 *
 * @param <K> the registration parameter type
 */
public interface ControlRegistrationRequest<K extends ControlRegistrationParameters> {

    /**
     * @return the parameters.
     */
    K getParameters();

    /**
     * @return the conversation ID.
     */
    ConversationId getConversationID();
}
