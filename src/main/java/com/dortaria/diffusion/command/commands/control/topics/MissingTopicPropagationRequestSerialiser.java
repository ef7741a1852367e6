/*
 * Converts a MissingTopicPropagationRequest to and from bytes as a session id followed by a
 * selector expression string. The session id encoding is delegated to the injected
 * SessionIdSerialiser. write and readUnchecked must keep the same field order, because nothing but
 * position tells the fields apart.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for {@link MissingTopicPropagationRequest}s.
 */
@Immutable
@CommandSerialiser(spec = "missing-topic-propagation-request", valueType = MissingTopicPropagationRequest.class)
public final class MissingTopicPropagationRequestSerialiser extends AbstractSerialiser<MissingTopicPropagationRequest> {

    /**
     * Used in both directions, so session ids are read in the format they were written in.
     */
    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser a {@link SessionIdSerialiser}
     */
    public MissingTopicPropagationRequestSerialiser(final SessionIdSerialiser sessionIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public MissingTopicPropagationRequest readUnchecked(InputStream in) throws IOException {
        // The session id is read first because write emits it first.
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        // The selector string follows immediately after the session id bytes.
        final String selectorExpression = EncodedDataCodec.readString(in);

        return new MissingTopicPropagationRequest(sessionId, selectorExpression);
    }

    @Override
    public void write(OutputStream out, MissingTopicPropagationRequest request) throws IOException {
        // This order, session id then selector, is the one readUnchecked expects.
        sessionIdSerialiser.write(out, request.getSessionId());
        EncodedDataCodec.writeString(out, request.getSelectorExpression());
    }
}
