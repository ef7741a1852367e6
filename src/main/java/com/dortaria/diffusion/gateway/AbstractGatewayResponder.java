package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

/**
 * Base implementation of {@link Gateway.Responder}.
 *
 */
abstract class AbstractGatewayResponder implements Gateway.Responder {

    /**
     * The callback to respond to.
     */
    private final CommandService.ServiceCallback<GatewayResponse> theCallback;

    /**
     * Constructor.
     *
     * @param callback The callback to respond to
     */
    AbstractGatewayResponder(CommandService.ServiceCallback<GatewayResponse> callback) {
        theCallback = callback;
    }


    /**
     * Respond with a specific response.
     *
     * @param response The response to send
     */
    final void respond(GatewayResponse response) {
        // Completes the pending command with the given response. Each responder wraps one
        // callback, so this or reject should be called once per request.
        theCallback.respond(response);
    }


    @Override
    public final void reject(String message) {
        // Fails the request with REJECTED_REQUEST and the caller's message, rather than answering
        // with an empty response.
        theCallback.fail(ErrorReasonException.REJECTED_REQUEST, message);
    }
}
