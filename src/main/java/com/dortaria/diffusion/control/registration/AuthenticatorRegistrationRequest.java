package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * The request to register an authenticator as a service with the server.
 *
 */
@Immutable
public final class AuthenticatorRegistrationRequest
    extends AbstractControlRegistrationRequest<AuthenticatorRegistrationParameters> {

    /**
     * Constructor.
     *
     * @param parameters the parameters.
     * @param conversationID the conversation ID
     */
    public AuthenticatorRegistrationRequest(AuthenticatorRegistrationParameters parameters, ConversationId conversationID){
        // Carries the authenticator parameters and conversation ID unchanged to the base request.
        super(parameters, conversationID);
    }
}
