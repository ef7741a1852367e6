/*
 * Encodes a topic removal state response as its satisfied flag followed by a 32-bit subscription
 * count, reading them back in that order.
 */
package com.dortaria.diffusion.command.commands.removals;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link TopicRemovalStateResponse} {@link Serialiser}
 */
@CommandSerialiser(
    spec = "topic-removal-state-response",
    valueType = TopicRemovalStateResponse.class
)
public final class TopicRemovalStateResponseSerialiser extends AbstractSerialiser<TopicRemovalStateResponse> {

    @Override
    public void write(OutputStream out, TopicRemovalStateResponse value) throws IOException {
        EncodedDataCodec.writeBoolean(out, value.isSatisfied());
        EncodedDataCodec.writeInt32(out, value.getSubscriptionCount());
    }

    @Override
    protected TopicRemovalStateResponse readUnchecked(InputStream in) throws IOException {
        // Arguments are evaluated left to right, so the boolean is read before the count, as write
        // emits them; the two-argument constructor is used, so the flag comes from the stream
        // rather than defaulting to satisfied.
        return new TopicRemovalStateResponse(EncodedDataCodec.readBoolean(in), EncodedDataCodec.readInt32(in));
    }

}
