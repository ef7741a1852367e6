/*
 * Encodes a FilterResponse as its conversation ID, then its session ID, then a one-byte tag that
 * chooses between a messaging response and an error reason. Each of these parts is handled by its
 * own injected serialiser. write picks the tag from whether the messaging response is present, and
 * readUnchecked uses the tag to pick which of the two public FilterResponse constructors to call.
 * Both methods must keep the same field order, since nothing else marks where one field ends.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;
import com.dortaria.diffusion.types.ErrorReasonSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link FilterResponse} objects.
 */
@Immutable
@CommandSerialiser(
    spec = "filter-response",
    valueType = FilterResponse.class
)
public class FilterResponseSerialiser extends AbstractSerialiser<FilterResponse> {

    private final ConversationIdSerialiser conversationSerialiser;
    private final SessionIdSerialiser sessionIdSerialiser;
    private final MessagingResponseSerialiser messagingResponseSerialiser;
    private final ErrorReasonSerialiser errorReasonSerialiser;

    public FilterResponseSerialiser(
        ConversationIdSerialiser conversationSerialiser,
        SessionIdSerialiser sessionIdSerialiser,
        MessagingResponseSerialiser messagingResponseSerialiser,
        ErrorReasonSerialiser errorReasonSerialiser) {
        this.conversationSerialiser = conversationSerialiser;
        this.sessionIdSerialiser = sessionIdSerialiser;
        this.messagingResponseSerialiser = messagingResponseSerialiser;
        this.errorReasonSerialiser = errorReasonSerialiser;
    }

    @Override
    public FilterResponse readUnchecked(InputStream in) throws IOException {
        // The context and the session ID are always read before the tag, matching the order in
        // which write emits them.
        final ConversationId cid = conversationSerialiser.read(in);
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        // Only tag 0 selects the messaging response; any other value is read as an error reason.
        switch (EncodedDataCodec.readByte(in)) {
            case 0:
                final MessagingResponse messagingResponse = messagingResponseSerialiser.read(in);
                return new FilterResponse(cid, sessionId, messagingResponse);
            default:
                final ErrorReason errorReason = errorReasonSerialiser.read(in);
                return new FilterResponse(cid, sessionId, errorReason);
        }
    }

    @Override
    public void write(OutputStream out, FilterResponse response) throws IOException {
        conversationSerialiser.write(out, response.getContext());
        sessionIdSerialiser.write(out, response.getSessionId());
        // A present messaging response takes precedence. The error reason is written, after tag 1,
        // only when the messaging response is null.
        if (response.getResponse() != null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
            messagingResponseSerialiser.write(out, response.getResponse());
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            errorReasonSerialiser.write(out, response.getErrorReason());
        }
    }

}
