/*
 * Encodes the create-update-stream response in its protocol-19 form: the stream identifier
 * followed by one flags byte. Bit 0x1 of that byte records retainsValue and bit 0x2 records
 * supportsConflation. readUnchecked and write build and unpack the byte with the same bit
 * assignments.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An {@link AbstractSerialiser} for {@link CreateUpdateStreamResponse}
 * instances.
 */
@CommandSerialiser(
        spec = "protocol-19-create-update-stream-response",
        valueType = CreateUpdateStreamResponse.class)
public final class Protocol19CreateUpdateStreamResponseSerialiser
                extends AbstractSerialiser<CreateUpdateStreamResponse> {
    private final UpdateStreamIdSerialiser updateStreamIdSerialiser;

    /**
     * Create a new serialiser
     */
    public Protocol19CreateUpdateStreamResponseSerialiser(
        UpdateStreamIdSerialiser updateStreamIdSerialiser) {
        this.updateStreamIdSerialiser = updateStreamIdSerialiser;
    }

    @Override
    protected CreateUpdateStreamResponse readUnchecked(InputStream in) throws IOException {
        // The identifier comes first and is decoded by the injected serialiser.
        UpdateStreamId streamId = updateStreamIdSerialiser.readUnchecked(in);
        // A single byte follows the identifier and packs both boolean settings.
        byte flags = EncodedDataCodec.readByte(in);

        // Each flag is tested by its own mask. For example, flags 0x3 gives true for both, and 0x2
        // gives only supportsConflation.
        boolean retainsValue = (flags & 0x1) > 0;
        boolean supportsConflation = (flags & 0x2) > 0;

        return new CreateUpdateStreamResponse(streamId, retainsValue, supportsConflation);
    }

    @Override
    public void write(OutputStream out,
            CreateUpdateStreamResponse value) throws IOException {
        updateStreamIdSerialiser.write(out, value.getStreamId());
        // The two bits never overlap, so adding them works like OR. For example, conflation with
        // no retained value gives 0x2 + 0 = 0x2.
        byte flags =
            (byte) ((value.isSupportsConflation() ? 0x2 : 0) + (value.isRetainsValue() ? 0x1 : 0));
        EncodedDataCodec.writeByte(out, flags);
    }
}
