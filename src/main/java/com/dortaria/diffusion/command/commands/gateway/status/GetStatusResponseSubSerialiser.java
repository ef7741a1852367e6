/*
 * Encodes a status response as a collection of status items. Each item is handled by the injected
 * item serialiser. Reading turns the decoded list back into a response with the same items in the
 * same order.
 */
package com.dortaria.diffusion.command.commands.gateway.status;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSubSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link GatewayResponseSubSerialiser} implementation
 * for {@link GetStatusResponse}s.
 */
@Immutable
public final class GetStatusResponseSubSerialiser extends GatewayResponseSubSerialiser<GetStatusResponse> {

    /**
     * The item serialiser must be the same for writing and reading, or the items would not decode
     * back.
     */
    private final GatewayStatusItemSerialiser statusItemSerialiser;

    /**
     * Constructor.
     *
     * @param statusItemSerialiser The status item serialiser.
     */
    public GetStatusResponseSubSerialiser(GatewayStatusItemSerialiser statusItemSerialiser) {
        this.statusItemSerialiser = statusItemSerialiser;
    }

    @Override
    protected GetStatusResponse readUnchecked(
        InputStream in) throws IOException {

        // Decodes the item list with the item serialiser. The response constructor then copies
        // that list and makes it read-only.
        return new GetStatusResponse(
            readList(in, statusItemSerialiser)
        );
    }

    @Override
    public void write(
        OutputStream out,
        GetStatusResponse value) throws IOException {

        // Writes the read-only item list in its stored order with the same item serialiser, so
        // readUnchecked gets the items back in that order.
        writeCollection(out, statusItemSerialiser, value.getStatusItems());

    }

}
