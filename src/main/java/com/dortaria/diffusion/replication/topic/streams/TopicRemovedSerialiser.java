/*
 * Converts a TopicRemoved event to and from a stream as a single 32-bit integer topic ID, with
 * nothing else written, so reading is the exact mirror of writing.
 */
package com.dortaria.diffusion.replication.topic.streams;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicRemoved} event.
 *
 */
@Immutable
@CommandSerialiser(spec = "topic-removed", valueType = TopicRemoved.class)
public final class TopicRemovedSerialiser extends AbstractSerialiser<TopicRemoved> {

    @Override
    public void write(OutputStream out, TopicRemoved value) throws IOException {
        EncodedDataCodec.writeInt32(out, value.getTopicId());
    }

    /**
     * Reads back exactly what write produced, one 32-bit integer wrapped in a new event. An event
     * with ID 7 therefore round-trips to an event that equals the original.
     */
    @Override
    public TopicRemoved readUnchecked(InputStream in) throws IOException {
        final int topicId = EncodedDataCodec.readInt32(in);
        return new TopicRemoved(topicId);
    }
}
