/*
 * Converts an AuthenticatorRequest to and from a byte stream as five fields in a fixed order:
 * principal string, credentials, session property map, proposed property map and conversation ID.
 * The credentials and the conversation ID are encoded by the two serialisers passed to the
 * constructor. Strings go through the shared codec and maps through the base-class helpers, so
 * read and write must keep the same sequence.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The serialiser for AuthenticatorRequests
 */
@Immutable
@CommandSerialiser(
    spec = "authenticator-request",
    valueType = AuthenticatorRequest.class
)
public final class AuthenticatorRequestSerialiser extends AbstractSerialiser<AuthenticatorRequest> {

    private final CredentialsSerialiser credentialsSerialiser;
    private final ConversationIdSerialiser conversationIDSerialiser;

    /**
     * Constructor.
     *
     * @param credentialsSerialiser The credentials serialiser
     * @param conversationIDSerialiser conversation ID serialiser
     */
    public AuthenticatorRequestSerialiser(
            CredentialsSerialiser credentialsSerialiser,
            ConversationIdSerialiser conversationIDSerialiser) {
        this.credentialsSerialiser = credentialsSerialiser;
        this.conversationIDSerialiser = conversationIDSerialiser;
    }

    @Override
    public AuthenticatorRequest readUnchecked(InputStream input) throws IOException {
        String principal = EncodedDataCodec.readString(input);
        Credentials credentials = credentialsSerialiser.read(input);
        Map<String, String> sessionProperties = readStringMap(input);
        Map<String, String> proposedProperties = readStringMap(input);
        // The decoded ID goes straight into the constructor, so unless it is null the returned
        // request already has a context, and calling setContext on it throws
        // IllegalStateException.
        ConversationId cid = conversationIDSerialiser.read(input);
        return new AuthenticatorRequest(principal, credentials, sessionProperties, proposedProperties, cid);
    }

    @Override
    public void write(OutputStream out, AuthenticatorRequest request) throws IOException {
        EncodedDataCodec.writeString(out, request.getPrincipal());
        credentialsSerialiser.write(out, request.getCredentials());
        writeStringMap(out, request.getSessionProperties());
        writeStringMap(out, request.getProposedProperties());
        // getContext throws IllegalStateException when no context has been set, so a request built
        // without a conversation ID needs setContext before it can be written.
        conversationIDSerialiser.write(out, request.getContext());
    }
}
