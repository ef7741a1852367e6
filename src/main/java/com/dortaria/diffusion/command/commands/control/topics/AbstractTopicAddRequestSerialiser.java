/*
 * Encodes a topic add request as its topic path string followed by its topic specification, and
 * decodes that layout back into a new TopicAddRequest. Each subclass passes in the serialiser that
 * fixes the specification format, so both directions use the same one.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A base serialiser for {@link TopicAddRequest}s.
 */
@Immutable
/* package */ abstract class AbstractTopicAddRequestSerialiser
    extends AbstractSerialiser<TopicAddRequest> {

    /**
     * Shared by write and readUnchecked, so the specification is read in the format it was written
     * in.
     */
    private final Serialiser<TopicSpecification> theTopicSpecificationSerialiser;

    /**
     * Constructor.
     * @param topicSpecificationSerialiser The {@link Serialiser} for a {@link TopicSpecification}
     */
    /* package */ AbstractTopicAddRequestSerialiser(final Serialiser<TopicSpecification> topicSpecificationSerialiser) {
        theTopicSpecificationSerialiser = topicSpecificationSerialiser;
    }

    @Override
    public final void write(final OutputStream out, final TopicAddRequest request) throws IOException {
        EncodedDataCodec.writeString(out, request.getTopicPath());
        // The path goes out before the specification, and readUnchecked reads in that order.
        theTopicSpecificationSerialiser.write(out, request.getTopicSpecification());
    }

    @Override
    protected final TopicAddRequest readUnchecked(final InputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so the path string is consumed
        // before the specification, just as write emitted them; swapping the arguments would
        // misread the stream.
        return new TopicAddRequest(
            EncodedDataCodec.readString(in),
            theTopicSpecificationSerialiser.read(in)
            );
    }
}
