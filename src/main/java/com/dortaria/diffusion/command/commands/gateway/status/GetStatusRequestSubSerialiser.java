/*
 * Serialises the status request. With no fields, it writes and reads no body. Decoding returns the
 * shared GET_STATUS_REQUEST constant.
 */
package com.dortaria.diffusion.command.commands.gateway.status;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSubSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link com.dortaria.diffusion.io.serialisation.Serialiser} for
 * {@link GetStatusRequest}s.
 */
@Immutable
public final class GetStatusRequestSubSerialiser
    implements GatewayRequestSubSerialiser<GetStatusRequest> {

    /**
     * The request has no payload, so nothing is written.
     */
    @Override
    public void completeWrite(OutputStream out, GetStatusRequest value) throws IOException {
        // Nothing to write
    }

    @Override
    public GetStatusRequest completeRead(InputStream in) throws IOException {
        // Consumes nothing from the stream and returns the shared constant instead of a new
        // instance.
        return GatewayRequest.GET_STATUS_REQUEST;
    }

}
