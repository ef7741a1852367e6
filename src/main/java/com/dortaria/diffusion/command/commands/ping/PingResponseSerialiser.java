package com.dortaria.diffusion.command.commands.ping;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The {@link PingResponse} serialiser to be used when serialising and
 * deserialising {@link PingResponse}s.
 */
@Immutable
@CommandSerialiser(
    spec = "ping-response",
    valueType = PingResponse.class
)
public final class PingResponseSerialiser extends AbstractSerialiser<PingResponse> {

    /**
     * The response has a single value, so it is encoded as zero bytes and reading consumes nothing
     * from the stream.
     */
    @Override
    public PingResponse readUnchecked(InputStream stream) {
        // Any stream decodes to the one constant, so an empty payload is a valid ping response.
        return PingResponse.PING_RESPONSE;
    }

    /**
     * Writes nothing, which keeps this in step with a read that consumes nothing.
     */
    @Override
    public void write(OutputStream stream, PingResponse value) {
        // nothing to do.
    }
}
