package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.conversation.ConversationId;

import net.jcip.annotations.Immutable;

/**
 * The request to register a topic-related service with the server.
 *
 */
@Immutable
public class TopicControlRegistrationRequest
    extends AbstractControlRegistrationRequest<TopicControlRegistrationParameters> {

    /**
     * Constructor.
     *
     * @param parameters the parameters.
     * @param conversationID the conversation ID
     */
    public TopicControlRegistrationRequest(
        TopicControlRegistrationParameters parameters,
        ConversationId conversationID) {

        // Passes the topic parameters and conversation ID to the base request.
        super(parameters, conversationID);
    }
}
