/*
 * Encodes a named topic view specification as two strings, name first and specification second.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link NamedTopicViewSpecification}.
 */
@CommandSerialiser(spec = "named-topic-view-specification", valueType = NamedTopicViewSpecification.class)
public final class NamedTopicViewSpecificationSerialiser extends AbstractSerialiser<NamedTopicViewSpecification> {

    @Override
    protected NamedTopicViewSpecification readUnchecked(InputStream in) throws IOException {
        // Reading must take the strings in the order write emits them; swapping either side would
        // silently exchange name and specification.
        final String name = EncodedDataCodec.readString(in);
        final String spec = EncodedDataCodec.readString(in);
        return new NamedTopicViewSpecification(name, spec);
    }

    @Override
    public void write(OutputStream out, NamedTopicViewSpecification value) throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeString(out, value.getSpecification());
    }
}
