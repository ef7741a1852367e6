/*
 * Carries a routing subscription control request as four fields in a fixed order: the callback
 * conversation id, the context conversation id, the session id, then the topic path. Both
 * conversation ids share one conversation id serialiser, and the session id uses a session id
 * serialiser; both serialisers are supplied at construction. readUnchecked reads the fields in
 * write order and passes the context id as the constructor's last argument.
 */
package com.dortaria.diffusion.command.commands.control.subscription;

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

/**
 * Serialiser for {@link RoutingSubscriptionControlRequest}.
 *
 */
@CommandSerialiser(
    spec = "routing-subscription-control-request",
    valueType = RoutingSubscriptionControlRequest.class)
public class RoutingSubscriptionControlRequestSerialiser
    extends AbstractSerialiser<RoutingSubscriptionControlRequest> {

    private final ConversationIdSerialiser cSerialiser;

    private final SessionIdSerialiser sSerialiser;

    /**
     * Constructor
     *
     * @param cSerialiser conversation id serialiser
     * @param sSerialiser session id serialiser
     */
    public RoutingSubscriptionControlRequestSerialiser(
        ConversationIdSerialiser cSerialiser,
        SessionIdSerialiser sSerialiser) {
        this.cSerialiser = cSerialiser;
        this.sSerialiser = sSerialiser;
    }

    @Override
    public void write(OutputStream out, RoutingSubscriptionControlRequest req)
        throws IOException {
        cSerialiser.write(out, req.getCallbackId());
        // The context id is written second, before the session id, so a reader must take two
        // conversation ids before the session id.
        cSerialiser.write(out, req.getContext());
        sSerialiser.write(out, req.getSessionId());
        EncodedDataCodec.writeString(out, req.getTopicPath());
    }

    @Override
    protected RoutingSubscriptionControlRequest readUnchecked(InputStream in)
        throws IOException {
        ConversationId callbackId = cSerialiser.read(in);
        // The second conversation id read is the context id. Swapping these two reads would
        // exchange the callback and context ids without raising any error.
        final ConversationId cid = cSerialiser.read(in);
        final InternalSessionId sessionId = sSerialiser.read(in);
        final String topicPath = EncodedDataCodec.readString(in);
        // The arguments are reordered because the constructor takes the context id last, while the
        // stream holds it second.
        return new RoutingSubscriptionControlRequest(callbackId, sessionId, topicPath, cid);
    }
}
