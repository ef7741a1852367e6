/*
 * Converts a MissingTopicRequest to and from bytes as three fields in sequence: session id,
 * selector expression string, then conversation id. Unlike the propagation request serialiser, it
 * also carries the request's conversation context. readUnchecked passes that context to the
 * three-argument constructor, which hands it to the superclass.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for {@link MissingTopicRequest}s.
 */
@Immutable
@CommandSerialiser(spec = "missing-topic-request", valueType = MissingTopicRequest.class)
public final class MissingTopicRequestSerialiser extends AbstractSerialiser<MissingTopicRequest> {

    /**
     * Handles the first field in both directions.
     */
    private final SessionIdSerialiser sessionIdSerialiser;
    /**
     * Handles the trailing conversation id field in both directions.
     */
    private final ConversationIdSerialiser conversationIDSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser a {@link SessionIdSerialiser}
     * @param conversationIdSerialiser a {@link ConversationIdSerialiser}
     */
    public MissingTopicRequestSerialiser(SessionIdSerialiser sessionIdSerialiser, ConversationIdSerialiser conversationIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
        this.conversationIDSerialiser = conversationIdSerialiser;
    }

    @Override
    public MissingTopicRequest readUnchecked(InputStream in) throws IOException {
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        final String selectorExpression = EncodedDataCodec.readString(in);
        // The conversation id is read last, after the selector, matching write's order.
        final ConversationId cid = conversationIDSerialiser.read(in);

        // The three-argument constructor passes the conversation id to the superclass constructor
        // as the request's context.
        return new MissingTopicRequest(sessionId, selectorExpression, cid);
    }

    @Override
    public void write(OutputStream out, MissingTopicRequest request) throws IOException {
        sessionIdSerialiser.write(out, request.getSessionId());
        EncodedDataCodec.writeString(out, request.getSelectorExpression());
        // The context comes from getContext and is written last, so readUnchecked, which reads it
        // third, stays in step.
        conversationIDSerialiser.write(out, request.getContext());
    }
}
