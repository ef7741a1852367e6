/*
 * Encodes an update stream request as the stream id followed by the update bytes. Reading does
 * both steps here, while writing is split: writeHead emits only the stream id and getTail hands
 * back the update bytes rather than writing them. For readUnchecked to recover a request, those
 * tail bytes must reach the stream, after the head, in the form EncodedDataCodec.readByteArray
 * expects.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.TrailingBytesWriteSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link UpdateStreamRequest}
 *
 */
@CommandSerialiser(spec = "update-stream-request", valueType = UpdateStreamRequest.class)
public final class UpdateStreamRequestSerialiser
        extends AbstractSerialiser<UpdateStreamRequest>
        implements TrailingBytesWriteSerialiser<UpdateStreamRequest> {

    /**
     * The same instance reads and writes the leading id, so both directions use one id encoding.
     */
    private final Serialiser<UpdateStreamId> streamIdSerialiser;

    /**
     * Constructor.
     */
    public UpdateStreamRequestSerialiser(UpdateStreamIdSerialiser streamIdSerialiser) {
        this.streamIdSerialiser = streamIdSerialiser;
    }

    @Override
    protected UpdateStreamRequest readUnchecked(InputStream in) throws IOException {
        final UpdateStreamId streamId = streamIdSerialiser.read(in);
        // The id must be consumed first because the update bytes follow it directly in the stream.
        final byte[] bytes = EncodedDataCodec.readByteArray(in);
        return new UpdateStreamRequest(streamId, IBytes.toIBytes(bytes));
    }

    @Override
    public void writeHead(OutputStream out, UpdateStreamRequest value) throws IOException {
        streamIdSerialiser.write(out, value.getStreamId());
    }

    /**
     * Returns the update unencoded; nothing else in this class writes it.
     */
    @Override
    public IBytes getTail(UpdateStreamRequest request) {
        return request.getUpdate();
    }
}
