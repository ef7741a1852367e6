/*
 * Encodes a TopicControlRegistrationRequest as its topic parameters (service ID, control group and
 * path) followed by its conversation ID. The shared request serialiser does the writing and
 * reading. It delegates the parameters to the topic parameters serialiser given here and the ID to
 * the conversation ID serialiser.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for {@link TopicControlRegistrationRequest}
 *
 */
@Immutable
@CommandSerialiser(
    spec = "topic-control-registration-request",
    valueType = TopicControlRegistrationRequest.class
)
public class TopicControlRegistrationRequestSerialiser
    extends AbstractControlRegistrationRequestSerialiser<TopicControlRegistrationRequest, TopicControlRegistrationParameters> {

    /**
     * Constructor.
     *
     * @param parametersSerialiser serialiser used to read the parameters
     * @param conversationIDSerialiser serialiser used to read the conversation ID
     */
    public TopicControlRegistrationRequestSerialiser(
        TopicControlRegistrationParametersSerialiser parametersSerialiser,
        ConversationIdSerialiser conversationIDSerialiser) {
        // Supplying the topic-specific parameters serialiser as the key serialiser is what puts
        // the path into the request's encoding.
        super(parametersSerialiser, conversationIDSerialiser);
    }

    @Override
    protected TopicControlRegistrationRequest completeRead(
        InputStream in,
        TopicControlRegistrationParameters parameters,
        ConversationId cid) throws IOException {

        // The conversation ID is the last field, so the request is built without reading further.
        return new TopicControlRegistrationRequest(parameters, cid);
    }
}
