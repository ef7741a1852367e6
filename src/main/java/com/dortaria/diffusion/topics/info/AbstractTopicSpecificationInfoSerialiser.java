/*
 * Encodes a TopicSpecificationInfo as its topic ID as a 32-bit integer, then its path as a string,
 * then its specification through a serialiser supplied by the subclass. It reads the same three
 * fields back in that order. Subclasses differ only in which specification serialiser they pass
 * in.
 */
package com.dortaria.diffusion.topics.info;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Abstract serialiser for topic specification info.
 *
 */
@Immutable
/* package */ abstract class AbstractTopicSpecificationInfoSerialiser extends AbstractSerialiser<TopicSpecificationInfo> {

    /** The topic specification serialiser. */
    private final Serialiser<TopicSpecification> specificationSerialiser;

    /**
     * Construct.
     *
     * @param specificationSerialiser the specification serialiser
     */
    /* package */AbstractTopicSpecificationInfoSerialiser(Serialiser<TopicSpecification> specificationSerialiser) {
        this.specificationSerialiser = specificationSerialiser;
    }

    @Override
    public final void write(OutputStream out, TopicSpecificationInfo value) throws IOException {
        // This order must match readUnchecked exactly, because nothing in the stream marks where
        // one field ends. For example, ID 7 with path a/b is written as int32 7, then string a/b,
        // then the specification bytes.
        EncodedDataCodec.writeInt32(out, value.getTopicId());
        EncodedDataCodec.writeString(out, value.getPath());
        specificationSerialiser.write(out, value.getSpecification());
    }

    @Override
    public final TopicSpecificationInfo readUnchecked(InputStream in) throws IOException {

        final int topicId = EncodedDataCodec.readInt32(in);
        final String path = EncodedDataCodec.readString(in);
        final TopicSpecification specification = specificationSerialiser.read(in);

        return new TopicSpecificationInfo(topicId, path, specification);
    }

}
