/*
 * Encodes an AuthenticatorRegistrationRequest as its authenticator parameters followed by its
 * conversation ID, using the shared request serialiser's write and readUnchecked. The parameters
 * go through the given AuthenticatorRegistrationParametersSerialiser, so the full encoding is
 * service ID, control group, name, then conversation ID.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;

import java.io.IOException;
import java.io.InputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for {@link AuthenticatorRegistrationRequest}
 *
 */
@Immutable
@CommandSerialiser(
    spec = "authenticator-registration-request",
    valueType = AuthenticatorRegistrationRequest.class
)
public final class AuthenticatorRegistrationRequestSerialiser extends
    AbstractControlRegistrationRequestSerialiser<AuthenticatorRegistrationRequest, AuthenticatorRegistrationParameters> {

    /**
     * Constructor.
     *
     * @param parametersSerialiser serialiser used to read the parameters
     * @param conversationIDSerialiser serialiser used to read the conversation ID
     */
    public AuthenticatorRegistrationRequestSerialiser(
        AuthenticatorRegistrationParametersSerialiser parametersSerialiser,
        ConversationIdSerialiser conversationIDSerialiser) {
        // Supplying the authenticator-specific parameters serialiser as the key serialiser is what
        // puts the name into the request's encoding.
        super(parametersSerialiser, conversationIDSerialiser);
    }

    @Override
    protected AuthenticatorRegistrationRequest completeRead(
        InputStream in,
        AuthenticatorRegistrationParameters parameters,
        ConversationId cid) throws IOException {
        // The conversation ID is the last field in this format, so the request is built without
        // reading further.
        return new AuthenticatorRegistrationRequest(parameters, cid);
    }
}
