/*
 * Encodes a topic add result as exactly one byte and decodes it back, using an enum converter
 * built once when the class loads.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A {@link com.dortaria.diffusion.io.serialisation.Serialiser} for
 * {@link TopicControl.AddTopicResult}s.
 */
@CommandSerialiser(spec="add-topic-result", valueType=TopicControl.AddTopicResult.class)
public final class AddTopicResultSerialiser extends AbstractSerialiser<TopicControl.AddTopicResult> {

    private static final EnumConverter<TopicControl.AddTopicResult> CONVERTER;

    static {
        // The bidirectional mapping is CREATED to 0 and EXISTS to 1; write and readUnchecked share
        // it, so a peer decoding with a different table would read the wrong result.
        CONVERTER = new EnumConverter.Builder<>(TopicControl.AddTopicResult.class)
            .bimap((byte) 0, TopicControl.AddTopicResult.CREATED)
            .bimap((byte) 1, TopicControl.AddTopicResult.EXISTS)
            .build();
    }

    @Override
    public void write(final OutputStream out, final TopicControl.AddTopicResult result) throws IOException {
        // For example, EXISTS is written as the single byte 1.
        EncodedDataCodec.writeByte(out, CONVERTER.toByte(result));
    }

    @Override
    protected TopicControl.AddTopicResult readUnchecked(final InputStream in) throws IOException {
        // Reads one byte and maps it back through the same converter, so byte 0 yields CREATED.
        return CONVERTER.fromByte(EncodedDataCodec.readByte(in));
    }
}
