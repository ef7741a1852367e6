/*
 * Encodes any GatewayResponse as a one-byte type followed by a body from the sub-serialiser
 * registered for that type, and decodes by reading the byte to choose the sub-serialiser.
 * Responses are tagged with GatewayRequestType, so a response carries the same byte as the request
 * kind it belongs to. Unlike the request side, the sub-serialisers here are full
 * AbstractSerialisers.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.gateway.configuration.GetConfigurationResponseSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.status.GatewayStatusItemSerialiser;
import com.dortaria.diffusion.command.commands.gateway.status.GetStatusResponseSubSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for gateway responses.
 * <p>
 * Dispatches to the configured sub-serialisers to correctly serialise
 * implementations of GatewayResponse.
 */
@Immutable
@CommandSerialiser(spec = "gateway-response", valueType = GatewayResponse.class)
public final class GatewayResponseSerialiser extends AbstractSerialiser<GatewayResponse> {
    private static final Map<GatewayRequestType, GatewayResponseSubSerialiser> SUB_SERIALISERS = new HashMap<>();
    static {
        SUB_SERIALISERS.put(GatewayRequestType.GET_CONFIGURATION, new GetConfigurationResponseSubSerialiser());
        // The status sub-serialiser is given a GatewayStatusItemSerialiser to delegate to.
        SUB_SERIALISERS.put(GatewayRequestType.GET_STATUS,
                new GetStatusResponseSubSerialiser(new GatewayStatusItemSerialiser()));
    }

    @SuppressWarnings("unchecked") // due to cast of GatewayResponse to T
    @Override
    public void write(OutputStream out, GatewayResponse response) throws IOException {
        GatewayRequestType type = response.getType();
        // For a GET_CONFIGURATION response the tag is byte 1, then
        // GetConfigurationResponseSubSerialiser writes the body.
        EncodedDataCodec.writeByte(out, type.toByte());
        ((GatewayResponseSubSerialiser<GatewayResponse>)SUB_SERIALISERS.get(type)).write(out, response);
    }

    @Override
    public GatewayResponse readUnchecked(InputStream in) throws IOException {
        GatewayRequestType type = GatewayRequestType.fromByte(EncodedDataCodec.readByte(in));
        // The map stores raw sub-serialisers, so the value from read comes back untyped and is
        // cast to GatewayResponse.
        return (GatewayResponse) SUB_SERIALISERS.get(type).read(in);
    }
}
