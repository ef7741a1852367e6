/*
 * Encodes any GatewayRequest as a one-byte request type followed by a body from the sub-serialiser
 * registered for that type, and decodes by reading the byte first to choose the sub-serialiser.
 * The table is static, filled once at class load and only read afterwards, so every instance
 * shares it.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.gateway.configuration.GetConfigurationRequestSubSerialiser;
import com.dortaria.diffusion.command.commands.gateway.status.GetStatusRequestSubSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for gateway requests.
 * <p>
 * Dispatches to the configured sub-serialisers to correctly serialise
 * implementations of GatewayRequest.
 */
@Immutable
@CommandSerialiser(spec = "gateway-request", valueType = GatewayRequest.class)
public final class GatewayRequestSerialiser extends AbstractSerialiser<GatewayRequest> {
    /**
     * Both GatewayRequestType values are registered in the static block below.
     */
    private static final Map<GatewayRequestType, GatewayRequestSubSerialiser> SUB_SERIALISERS = new HashMap<>();
    static {
        SUB_SERIALISERS.put(GatewayRequestType.GET_CONFIGURATION, new GetConfigurationRequestSubSerialiser());
        SUB_SERIALISERS.put(GatewayRequestType.GET_STATUS, new GetStatusRequestSubSerialiser());
    }

    @SuppressWarnings("unchecked") // due to cast of GatewayRequest to T
    @Override
    public void write(OutputStream out, GatewayRequest request) throws IOException {
        GatewayRequestType type = request.getType();
        // For GET_STATUS_REQUEST this writes byte 2, then GetStatusRequestSubSerialiser writes the
        // rest of the body.
        EncodedDataCodec.writeByte(out, type.toByte());
        SUB_SERIALISERS.get(type).completeWrite(out, request);
    }

    @Override
    public GatewayRequest readUnchecked(InputStream in) throws IOException {
        GatewayRequestType type = GatewayRequestType.fromByte(EncodedDataCodec.readByte(in));
        // The type byte is consumed before dispatch, since the sub-serialiser reads only the body
        // that follows it.
        return SUB_SERIALISERS.get(type).completeRead(in);
    }
}
