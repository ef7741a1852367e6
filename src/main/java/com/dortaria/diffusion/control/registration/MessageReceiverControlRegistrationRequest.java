package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * The request to register a message receiver service with the server.
 *
 */
@Immutable
public final class MessageReceiverControlRegistrationRequest
    extends AbstractControlRegistrationRequest<MessageReceiverControlRegistrationParameters> {

    /**
     * Constructor.
     *
     * @param parameters the parameters.
     * @param conversationID the conversation ID
     */
    public MessageReceiverControlRegistrationRequest(MessageReceiverControlRegistrationParameters parameters,
        ConversationId conversationID) {

        // Passes the message receiver parameters and conversation ID to the base request.
        super(parameters, conversationID);
    }
}
