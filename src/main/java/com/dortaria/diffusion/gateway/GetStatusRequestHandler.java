/*
 * Answers a get-status request by giving the gateway's request stream a responder bound to the
 * service callback. The responder turns the application's list of status items into a status
 * response, or fails the callback with a rejection.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.status.GetStatusRequest;
import com.dortaria.diffusion.command.commands.gateway.status.GetStatusResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Responds to, and completes, a status request.
 *
 */
@Immutable
final class GetStatusRequestHandler implements GatewayRequestHandler<GetStatusRequest> {

    @Override
    public void handleRequest(GetStatusRequest request, Gateway.RequestStream requestStream,
            CommandService.ServiceCallback<GatewayResponse> callback) {
        // The responder owns the callback from here on, so the application may answer from another
        // thread after this method returns.
        requestStream.requestStatus(new StatusResponderImpl(callback));
    }


    /**
     * Implementation of {@link Gateway.StatusResponder}.
     *
     */
    private static final class StatusResponderImpl extends AbstractGatewayResponder
            implements Gateway.StatusResponder {

        /**
         * Constructor.
         *
         * @param callback The callback to complete
         */
        private StatusResponderImpl(CommandService.ServiceCallback<GatewayResponse> callback) {
            super(callback);
        }

        @Override
        public void respond(List<Gateway.StatusItem> statusItems) {
            // A null list is sent as an empty list, so respond(null) and
            // respond(Collections.emptyList()) produce the same response.
            respond(new GetStatusResponse(statusItems == null ? Collections.emptyList() : statusItems));
        }
    }
}
