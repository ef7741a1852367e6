/*
 * Encodes the add-topic response for an update stream in its protocol-15 form. The form holds a
 * one-byte topic creation result followed by the stream identifier. The identifier part is handled
 * by the injected UpdateStreamIdSerialiser. Flags are absent in this form, so decoding fills both
 * of them with true. readUnchecked and write keep the same two-field order.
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
        spec = "protocol-15-update-stream-add-topic-response",
        valueType = UpdateStreamAddTopicResponse.class)
public final class Protocol15UpdateStreamAddTopicResponseSerialiser
                extends AbstractSerialiser<UpdateStreamAddTopicResponse> {
    /**
     * This maps the creation result to a wire byte: CREATED is 0 and EXISTS is 1. It is built once
     * and shared by every instance.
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
    public Protocol15UpdateStreamAddTopicResponseSerialiser(
            UpdateStreamIdSerialiser updateStreamIDSerialiser) {
        this.updateStreamIdSerialiser = updateStreamIDSerialiser;
    }

    @Override
    protected UpdateStreamAddTopicResponse readUnchecked(
            InputStream in) throws IOException {
        // The first byte is the creation result. For example, a byte of 1 decodes to EXISTS.
        final TopicCreationResult result =
                CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        // The stream identifier directly follows the result byte.
        final UpdateStreamId streamId = updateStreamIdSerialiser
                .readUnchecked(in);
        // With no flags on the wire, retainsValue and supportsConflation are both set to true.
        return new UpdateStreamAddTopicResponse(result, streamId, true, true);
    }

    @Override
    public void write(OutputStream out,
            UpdateStreamAddTopicResponse value) throws IOException {
        // Only the result byte and the identifier are written. The response's two flags are not
        // encoded.
        EncodedDataCodec.writeByte(out,
                CONVERTER.toByte(value.getCreationResult()));
        updateStreamIdSerialiser.write(out, value.getStreamId());
    }
}
