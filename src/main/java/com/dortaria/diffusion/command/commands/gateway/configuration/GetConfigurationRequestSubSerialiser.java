/*
 * Serialises the configuration request. The request has no fields, so there is no body to write or
 * read. Decoding gives back a shared request instance instead of building a new one.
 */
package com.dortaria.diffusion.command.commands.gateway.configuration;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestSubSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link com.dortaria.diffusion.io.serialisation.Serialiser} for
 * {@link GetConfigurationRequest}s.
 */
@Immutable
public class GetConfigurationRequestSubSerialiser
    implements GatewayRequestSubSerialiser<GetConfigurationRequest> {

    /**
     * The request's type is handled outside this method, and the request carries no payload, so
     * nothing goes to the stream.
     */
    @Override
    public void completeWrite(OutputStream out, GetConfigurationRequest value) throws IOException {
        // Nothing to write
    }

    @Override
    public GetConfigurationRequest completeRead(InputStream in) throws IOException {
        // Consumes no bytes from the stream. It returns the shared constant, which is equal to any
        // other GetConfigurationRequest.
        return GatewayRequest.GET_CONFIGURATION_REQUEST;
    }

}
