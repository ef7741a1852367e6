/*
 * Encodes the create-update-stream response in its protocol-15 form, whose wire content is only
 * the stream identifier. The identifier encoding is delegated to the injected
 * UpdateStreamIdSerialiser.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An {@link AbstractSerialiser} for {@link CreateUpdateStreamResponse}
 * instances.
 */
@CommandSerialiser(
        spec = "protocol-15-create-update-stream-response",
        valueType = CreateUpdateStreamResponse.class)
public final class Protocol15CreateUpdateStreamResponseSerialiser
                extends AbstractSerialiser<CreateUpdateStreamResponse> {
    /**
     * This field writes and reads the whole body of the response.
     */
    private final UpdateStreamIdSerialiser updateStreamIdSerialiser;

    /**
     * Create a new serialiser
     */
    public Protocol15CreateUpdateStreamResponseSerialiser(
        UpdateStreamIdSerialiser protocol15CreateUpdateStreamResponseSerialiser) {
        this.updateStreamIdSerialiser = protocol15CreateUpdateStreamResponseSerialiser;
    }

    @Override
    protected CreateUpdateStreamResponse readUnchecked(InputStream in) throws IOException {
        // The form carries no flags, so every decoded response reports that it retains its value
        // and supports conflation.
        return new CreateUpdateStreamResponse(updateStreamIdSerialiser.read(in), true, true);
    }

    @Override
    public void write(OutputStream out,
            CreateUpdateStreamResponse value) throws IOException {
        // Only the identifier is written. The value's retainsValue and supportsConflation settings
        // are dropped here and come back as true on read.
        updateStreamIdSerialiser.write(out, value.getStreamId());
    }
}
