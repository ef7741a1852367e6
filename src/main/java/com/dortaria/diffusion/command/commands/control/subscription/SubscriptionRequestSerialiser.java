/*
 * Writes a subscription request as its session id, through the supplied session id serialiser,
 * followed by the selector expression as an encoded string. It reads the two fields back in the
 * same order to build a new SubscriptionRequest.
 */
package com.dortaria.diffusion.command.commands.control.subscription;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link SubscriptionRequest}.
 *
 */
@CommandSerialiser(
    spec = "subscription-request",
    valueType = SubscriptionRequest.class)
public class SubscriptionRequestSerialiser extends AbstractSerialiser<SubscriptionRequest> {

    /**
     * This one serialiser is supplied at construction and used in both directions, so reads and
     * writes encode the session id the same way.
     */
    private final SessionIdSerialiser sSerialiser;

    /**
     * Constructor
     *
     * @param sSerialiser session id serialiser
     */
    public SubscriptionRequestSerialiser(SessionIdSerialiser sSerialiser) {
        this.sSerialiser = sSerialiser;
    }

    @Override
    public void write(OutputStream out, SubscriptionRequest req)
        throws IOException {
        sSerialiser.write(out, req.getSessionId());
        // The selector expression follows the session id with no field tag, so readUnchecked
        // depends on this order.
        EncodedDataCodec.writeString(out, req.getSelectorExpression());
    }

    @Override
    protected SubscriptionRequest readUnchecked(InputStream in)
        throws IOException {
        final InternalSessionId sessionId = sSerialiser.read(in);
        final String selectorExpression = EncodedDataCodec.readString(in);
        return new SubscriptionRequest(sessionId, selectorExpression);
    }
}
