/*
 * Encodes TopicWillParameters as a topic path string followed by one byte for the will, and
 * decodes them in the same order. The will byte comes from a shared enum converter that binds
 * REMOVE_TOPICS to 0, and that is the only will with a mapped byte.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.control.registration.TopicWillParameters.Will;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for TopicWillParameters.
 */
@Immutable
@CommandSerialiser(spec = "topic-will-parameters", valueType = TopicWillParameters.class)
public final class TopicWillParametersSerialiser extends
                                                        AbstractSerialiser<TopicWillParameters> {

    /**
     * The converter is the single table between will values and wire bytes, used by both write and
     * read, so a new will needs its own bimap entry here.
     */
    private static final EnumConverter<TopicWillParameters.Will> WILL_CONVERTER =
        new EnumConverter.Builder<Will>(Will.class)
        .bimap((byte) 0, Will.REMOVE_TOPICS)
        .build();

    @Override
    public void write(OutputStream out, TopicWillParameters value) throws IOException {
        // The path is written before the will byte, and readUnchecked reads them in that order, so
        // changing the order on one side would misread every value.
        EncodedDataCodec.writeString(out, value.getTopicPath());
        EncodedDataCodec.writeByte(out, WILL_CONVERTER.toByte(value.getWill()));
    }

    @Override
    protected TopicWillParameters readUnchecked(InputStream in) throws IOException {
        final String topicPath = EncodedDataCodec.readString(in);
        // The byte is passed straight back through the same converter, so a will written as 0 is
        // read back as REMOVE_TOPICS.
        final Will will = WILL_CONVERTER.fromByte(EncodedDataCodec.readByte(in));

        // A new TopicWillParameters is built from the two decoded fields, so nothing is shared
        // with the instance that was written.
        return new TopicWillParameters(topicPath, will);
    }

}
