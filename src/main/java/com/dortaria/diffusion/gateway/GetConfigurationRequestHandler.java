/*
 * Answers a get-configuration request by passing the gateway's request stream a responder bound to
 * the service callback. The application then finishes the request, immediately or later, by
 * calling respond or reject on that responder.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.commands.gateway.configuration.GetConfigurationRequest;
import com.dortaria.diffusion.command.commands.gateway.configuration.GetConfigurationResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Responds to, and completes, a request for configuration.
 *
 */
@Immutable
final class GetConfigurationRequestHandler implements GatewayRequestHandler<GetConfigurationRequest> {

    @Override
    public void handleRequest(
            GetConfigurationRequest request,
            Gateway.RequestStream requestStream,
            CommandService.ServiceCallback<GatewayResponse> callback) {
        // Returns as soon as the stream call returns. If the stream has not used the responder by
        // then, the callback stays open until it does.
        requestStream.requestConfiguration(new ConfigurationResponderImpl(callback));
    }


    /**
     * Implementation of ConfigurationResponder.
     *
     */
    private static final class ConfigurationResponderImpl extends AbstractGatewayResponder
            implements Gateway.ConfigurationResponder {

        /**
         * Constructor.
         *
         * @param callback The callback to complete
         */
        private ConfigurationResponderImpl(CommandService.ServiceCallback<GatewayResponse> callback) {
            super(callback);
        }

        @Override
        public void respond(Gateway.SchemaType schemaType, String schema, String configuration) {
            // A null argument throws NullPointerException before the callback is touched. If
            // respond runs inside requestConfiguration, that exception reaches the service's catch
            // block and becomes a rejected request. Otherwise it goes to whoever called respond.
            respond(new GetConfigurationResponse(
                Objects.requireNonNull(schemaType, "schemaType is null"),
                Objects.requireNonNull(schema, "schema is null"),
                Objects.requireNonNull(configuration, "configuration is null")));
        }
    }
}
