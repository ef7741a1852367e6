/*
 * Encodes the add-topic response for an update stream in its protocol-19 form. The fields are
 * written in this order: a one-byte topic creation result, the stream identifier, and one flags
 * byte. In the flags byte, bit 0x1 is retainsValue and bit 0x2 is supportsConflation.
 * readUnchecked reads the same three fields in the same order that write emits them.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An {@link AbstractSerialiser} for {@link UpdateStreamAddTopicResponse}
 * instances.
 */
@CommandSerialiser(
        spec = "protocol-19-update-stream-add-topic-response",
        valueType = UpdateStreamAddTopicResponse.class)
public final class Protocol19UpdateStreamAddTopicResponseSerialiser
                extends AbstractSerialiser<UpdateStreamAddTopicResponse> {
    /**
     * This maps CREATED to byte 0 and EXISTS to byte 1 for the leading result field. It is built
     * once and shared by every instance.
     */
    private final static EnumConverter<TopicCreationResult> CONVERTER = new EnumConverter.Builder<TopicCreationResult>(
                    TopicCreationResult.class).bimap((byte) 0, TopicCreationResult.CREATED)
                    .bimap((byte) 1, TopicCreationResult.EXISTS).build();
    private final UpdateStreamIdSerialiser updateStreamIdSerialiser;

    /**
     * Create a response serialiser.
     *
     * @param updateStreamIDSerialiser {@link UpdateStreamIdSerialiser} instance
     */
    public Protocol19UpdateStreamAddTopicResponseSerialiser(
            UpdateStreamIdSerialiser updateStreamIDSerialiser) {
        this.updateStreamIdSerialiser = updateStreamIDSerialiser;
    }

    @Override
    protected UpdateStreamAddTopicResponse readUnchecked(
            InputStream in) throws IOException {
        // The first byte decodes to the creation result. For example, 0 gives CREATED.
        final TopicCreationResult result =
                CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        final UpdateStreamId streamId = updateStreamIdSerialiser.readUnchecked(in);
        // The flags byte comes last, after the identifier.
        byte flags = EncodedDataCodec.readByte(in);

        // Each flag is tested by its own mask. For example, flags 0x1 means the value is retained
        // and conflation is not supported.
        boolean retainsValue = (flags & 0x1) > 0;
        boolean supportsConflation = (flags & 0x2) > 0;

        return new UpdateStreamAddTopicResponse(result, streamId, retainsValue, supportsConflation);
    }

    @Override
    public void write(OutputStream out,
            UpdateStreamAddTopicResponse value) throws IOException {
        EncodedDataCodec.writeByte(out,
                CONVERTER.toByte(value.getCreationResult()));
        updateStreamIdSerialiser.write(out, value.getStreamId());
        // The two flags occupy separate bits, so their sum equals their OR. For example, both true
        // gives 0x2 + 0x1 = 0x3.
        byte flags =
            (byte) ((value.isSupportsConflation() ? 0x2 : 0) + (value.isRetainsValue() ? 0x1 : 0));
        EncodedDataCodec.writeByte(out, flags);
    }
}
