package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

/**
 * Responds to, and completes, a Gateway request.
 *
 * @param <T> Specific request type
 *
 */
interface GatewayRequestHandler<T extends GatewayRequest> {

    /**
     * Respond to a request.
     *
     * @param request The request
     * @param requestStream The {@link Gateway.RequestStream}
     * @param callback The callback
     */
    void handleRequest(T request, Gateway.RequestStream requestStream,
            CommandService.ServiceCallback<GatewayResponse> callback);
}
