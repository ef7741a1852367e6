/*
 * Encodes a topic removal state change event as a 32-bit topic id followed by a boolean, and
 * decodes it in the same order.
 */
package com.dortaria.diffusion.command.commands.removals;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link TopicRemovalStateChangeEvent} {@link Serialiser}
 */
@CommandSerialiser(
    spec = "topic-removal-state-change-event",
    valueType = TopicRemovalStateChangeEvent.class
)
public final class TopicRemovalStateChangeEventSerialiser extends AbstractSerialiser<TopicRemovalStateChangeEvent> {

    @Override
    public void write(OutputStream out, TopicRemovalStateChangeEvent value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getTopicId());
        EncodedDataCodec.writeBoolean(out, value.isSatisfied());
    }

    @Override
    protected TopicRemovalStateChangeEvent readUnchecked(InputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so the id is read before the flag,
        // matching the order write uses; swapping the fields in one method without the other would
        // misread the stream.
        return new TopicRemovalStateChangeEvent(
                EncodedDataCodec.readInt32(in),
                EncodedDataCodec.readBoolean(in));
    }

}
