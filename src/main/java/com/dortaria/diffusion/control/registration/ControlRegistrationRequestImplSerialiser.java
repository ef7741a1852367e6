/*
 * Encodes a ControlRegistrationRequestImpl as plain control registration parameters (the int32
 * service ID and the control group) followed by the conversation ID. The shared request serialiser
 * does all the reading and writing. This class only chooses the parameters serialiser and builds
 * the request from the decoded pieces.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for {@link ControlRegistrationRequestImpl}
 *
 */
@Immutable
@CommandSerialiser(
    spec = "control-registration-request-impl",
    valueType = ControlRegistrationRequestImpl.class
)
public class ControlRegistrationRequestImplSerialiser extends
    AbstractControlRegistrationRequestSerialiser<ControlRegistrationRequestImpl, ControlRegistrationParameters> {

    /**
     * Constructor.
     *
     * @param parametersSerialiser
     *            serialiser used to read the parameters
     * @param conversationIDSerialiser
     *            serialiser used to read the conversation ID
     */
    public ControlRegistrationRequestImplSerialiser(
        ControlRegistrationParametersSerialiser parametersSerialiser,
        ConversationIdSerialiser conversationIDSerialiser) {

        // The base parameters serialiser encodes only the service ID and group, and it decodes
        // them into a plain ControlRegistrationParameters, so no subclass fields travel through
        // this serialiser.
        super(parametersSerialiser, conversationIDSerialiser);
    }

    @Override
    protected ControlRegistrationRequestImpl completeRead(
        InputStream in,
        ControlRegistrationParameters key,
        ConversationId cid) throws IOException {

        // The stream is left just after the conversation ID, because this format has no trailing
        // fields.
        return new ControlRegistrationRequestImpl(key, cid);
    }
}
