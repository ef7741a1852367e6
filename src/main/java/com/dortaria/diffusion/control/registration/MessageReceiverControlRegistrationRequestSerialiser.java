/*
 * Encodes a MessageReceiverControlRegistrationRequest as its message receiver parameters followed
 * by its conversation ID. The shared request serialiser drives both directions. The parameters
 * serialiser supplied here handles service ID, control group, topic path and property keys, so the
 * whole request is encoded as those four fields and then the conversation ID.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for {@link MessageReceiverControlRegistrationRequest}
 *
 */
@Immutable
@CommandSerialiser(
    spec = "message-receiver-control-registration-request",
    valueType = MessageReceiverControlRegistrationRequest.class
)
public final class MessageReceiverControlRegistrationRequestSerialiser extends
    AbstractControlRegistrationRequestSerialiser<MessageReceiverControlRegistrationRequest,
                                                 MessageReceiverControlRegistrationParameters> {

    /**
     * Constructor.
     *
     * @param parametersSerialiser
     *            serialiser used to read the parameters
     * @param conversationIDSerialiser
     *            serialiser used to read the conversation ID
     */
    public MessageReceiverControlRegistrationRequestSerialiser(
        MessageReceiverControlRegistrationParametersSerialiser parametersSerialiser,
        ConversationIdSerialiser conversationIDSerialiser) {

        // The message receiver parameters serialiser has to be the key serialiser, since it is the
        // one that writes and reads the topic path and property keys.
        super(parametersSerialiser, conversationIDSerialiser);
    }

    @Override
    protected MessageReceiverControlRegistrationRequest completeRead(
        InputStream in,
        MessageReceiverControlRegistrationParameters key,
        ConversationId cid) throws IOException {

        // No further fields follow the conversation ID, so nothing more is read from the stream.
        return new MessageReceiverControlRegistrationRequest(key, cid);
    }
}
