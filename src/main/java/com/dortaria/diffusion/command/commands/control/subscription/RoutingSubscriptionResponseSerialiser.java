/*
 * Encodes a routing subscription response as its conversation id followed by one string. That
 * string is the target topic path, or empty for a deferred response. On read, an empty string
 * selects createDeferredResponse and any other string selects createRoutingResponse. A non-empty
 * target path therefore comes back as routing, and a deferred response comes back as deferred.
 */
package com.dortaria.diffusion.command.commands.control.subscription;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link RoutingSubscriptionResponse}.
 *
 */
@CommandSerialiser(
    spec = "routing-subscription-response",
    valueType = RoutingSubscriptionResponse.class)
public class RoutingSubscriptionResponseSerialiser extends AbstractSerialiser<RoutingSubscriptionResponse> {

    private final ConversationIdSerialiser cSerialiser;

    /**
     * Constructor
     * @param cSerialiser conversation id serialiser
     */
    public RoutingSubscriptionResponseSerialiser(ConversationIdSerialiser cSerialiser) {
        this.cSerialiser = cSerialiser;
    }

    @Override
    public void write(OutputStream out, RoutingSubscriptionResponse res) throws IOException {
        cSerialiser.write(out, res.getConversationId());
        // A deferred response has a null target path, which is replaced below by the empty string
        // because this field is always written as a string.
        if (res.isRouting()) {
            EncodedDataCodec.writeString(out, res.getTargetTopicPath());
        } else {
            EncodedDataCodec.writeString(out, ""); // Deferred
        }
    }

    @Override
    protected RoutingSubscriptionResponse readUnchecked(InputStream in) throws IOException {
        final ConversationId cid = cSerialiser.read(in);
        final String topicPath = EncodedDataCodec.readString(in);
        // The empty string is the only marker of deferral, so a routing response whose target path
        // is empty would decode as deferred.
        if (topicPath.isEmpty()) {
            return RoutingSubscriptionResponse.createDeferredResponse(cid);
        }
        // createRoutingResponse rejects nulls; topicPath is non-null here, having already passed
        // the isEmpty call.
        return RoutingSubscriptionResponse.createRoutingResponse(cid, topicPath);
    }
}
