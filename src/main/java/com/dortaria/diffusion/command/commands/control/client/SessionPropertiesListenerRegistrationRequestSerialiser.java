/*
 * Encodes listener registration requests as a one-byte option followed by the conversation ID.
 * Option 0 means registration and is followed by the requested property names. Option 1 means
 * deregistration and has nothing more. Reading follows the same order and builds the request
 * through the matching factory method.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Serialiser for {@link SessionPropertiesListenerRegistrationRequest}s.
 */
@CommandSerialiser(
    spec = "session-properties-listener-registration-request",
    valueType = SessionPropertiesListenerRegistrationRequest.class)
public final class SessionPropertiesListenerRegistrationRequestSerialiser
    extends AbstractSerialiser<SessionPropertiesListenerRegistrationRequest> {
    private final ConversationIdSerialiser theConversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser The conversation ID serialiser.
     */
    public SessionPropertiesListenerRegistrationRequestSerialiser(ConversationIdSerialiser conversationIdSerialiser) {
        theConversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, SessionPropertiesListenerRegistrationRequest request) throws IOException {
        final Set<String> requestedProperties = request.getRequestedProperties();
        // A null property set is what marks a deregistration; an empty set is still a registration
        // and writes option 0.
        if (requestedProperties == null) {
            EncodedDataCodec.writeByte(out, (byte)1);
        }
        else {
            EncodedDataCodec.writeByte(out, (byte)0);
            writeStrings(out, requestedProperties);
        }
        theConversationIdSerialiser.write(out, request.getConversationID());
    }

    @Override
    protected SessionPropertiesListenerRegistrationRequest readUnchecked(InputStream in) throws IOException {
        final byte option = EncodedDataCodec.readByte(in);
        if (option == 0) {
            // Arguments run left to right, so the property names are read before the conversation
            // ID, as they were written. They come back in a HashSet, so their order is not kept.
            return SessionPropertiesListenerRegistrationRequest.createRegistrationRequest(
                readCollection(in, HashSet::new, EncodedDataCodec::readString),
                theConversationIdSerialiser.read(in));
        }
        else if (option == 1) {
            return SessionPropertiesListenerRegistrationRequest.createDeregistrationRequest(
                theConversationIdSerialiser.read(in));
        }
        else {
            // Any option other than 0 or 1 fails, with the offending byte in the message.
            throw new IOException("Invalid option byte " + option);
        }
    }
}
