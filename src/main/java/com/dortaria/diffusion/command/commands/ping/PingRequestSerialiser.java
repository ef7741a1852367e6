package com.dortaria.diffusion.command.commands.ping;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The {@link PingRequest} serialiser to be used when serialising and
 * deserialising {@link PingRequest}s.
 */
@Immutable
@CommandSerialiser(
    spec = "ping-request",
    valueType = PingRequest.class
)
public final class PingRequestSerialiser extends AbstractSerialiser<PingRequest> {

    /**
     * The request has a single value, so it is encoded as zero bytes and reading consumes nothing
     * from the stream.
     */
    @Override
    public PingRequest readUnchecked(InputStream stream) {
        // Any stream decodes to the one constant, so an empty payload is a valid ping request.
        return PingRequest.PING_REQUEST;
    }

    /**
     * Writes nothing, which keeps this in step with a read that consumes nothing.
     */
    @Override
    public void write(OutputStream stream, PingRequest value) {
        // nothing to do.
    }
}
