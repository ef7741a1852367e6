package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.RegisteredHandler;
import com.dortaria.diffusion.conversation.ConversationId;

/**
 * Interface for the registration of an API handler with a server control callback.
 *
 */
public interface InternalRegistration extends RegisteredHandler, Registration {

    /**
     * @return The registration's conversation ID.
     */
    ConversationId getConversationId();
}
