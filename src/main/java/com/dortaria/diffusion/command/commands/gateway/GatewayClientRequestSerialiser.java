/*
 * Encodes a GatewayClientRequest as the client's session id followed by its gateway request, using
 * two injected serialisers, and decodes it in that same order. The request part is itself
 * type-tagged by GatewayRequestSerialiser, so any request kind it registers can travel inside a
 * client request.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for gateway client requests.
 */
@Immutable
@CommandSerialiser(spec = "gateway-client-request", valueType = GatewayClientRequest.class)
public class GatewayClientRequestSerialiser extends AbstractSerialiser<GatewayClientRequest> {
    private final SessionIdSerialiser theSessionIdSerialiser;
    private final GatewayRequestSerialiser theGatewayRequestSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the gateway client session id serialiser
     * @param gatewayRequestSerialiser the serialiser for gateway requests
     */
    public GatewayClientRequestSerialiser(
        SessionIdSerialiser sessionIdSerialiser,
        GatewayRequestSerialiser gatewayRequestSerialiser) {
        theSessionIdSerialiser = sessionIdSerialiser;
        theGatewayRequestSerialiser = gatewayRequestSerialiser;
    }

    @Override
    public void write(OutputStream out, GatewayClientRequest clientRequest) throws IOException {
        // The session id goes first; readUnchecked depends on that order, and changing only one
        // side would make the reader parse request bytes as a session id.
        theSessionIdSerialiser.write(out, clientRequest.getSessionId());
        theGatewayRequestSerialiser.write(out, clientRequest.getRequest());
    }

    @Override
    protected GatewayClientRequest readUnchecked(InputStream in) throws IOException {
        // Reading into locals before constructing keeps the stream order explicit: session id,
        // then request.
        InternalSessionId sessionId = theSessionIdSerialiser.read(in);
        GatewayRequest request = theGatewayRequestSerialiser.read(in);

        return new GatewayClientRequest(sessionId, request);
    }
}
