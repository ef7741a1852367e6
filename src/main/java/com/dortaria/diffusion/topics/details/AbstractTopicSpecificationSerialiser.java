/*
 * Encodes a topic specification as one type byte followed by its property map, and decodes both in
 * that same order. The subclass picks the converter that maps each type to its byte. When the byte
 * is read, a value the converter cannot map falls back to UNKNOWN_TOPIC_TYPE.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

@Immutable
abstract class AbstractTopicSpecificationSerialiser extends AbstractSerialiser<TopicSpecification> {

    private final EnumConverter<TopicType> typeConverter;

    AbstractTopicSpecificationSerialiser(EnumConverter<TopicType> typeConverter) {
        this.typeConverter = typeConverter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void write(
        OutputStream out,
        TopicSpecification value) throws IOException {

        // The type byte must come before the map, because readUnchecked reads the two fields in
        // that order.
        EncodedDataCodec.writeByte(out, typeConverter.toByte(value.getType()));
        writeStringMap(out, value.getProperties());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final TopicSpecificationImpl readUnchecked(InputStream in) throws IOException {
        byte typeByte = EncodedDataCodec.readByte(in);
        Map<String, String> properties = readStringMap(in);

        TopicType type =
            typeConverter.fromByte(typeByte, TopicType.UNKNOWN_TOPIC_TYPE);
        // The public constructor filters the properties against the decoded type. A decoded
        // specification can therefore hold fewer entries than were written, and none at all when
        // the type is UNKNOWN_TOPIC_TYPE.
        return new TopicSpecificationImpl(type, properties);
    }
}
