package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.commands.gateway.configuration.GetConfigurationRequest;
import com.dortaria.diffusion.command.commands.gateway.status.GetStatusRequest;

/**
 * A request for information about a gateway.
 */
public interface GatewayRequest {

    /**
     * Re-usable request to get gateway configuration.
     */
    GetConfigurationRequest GET_CONFIGURATION_REQUEST = new GetConfigurationRequest();

    /**
     * Re-usable request to get gateway status.
     */
    GetStatusRequest GET_STATUS_REQUEST = new GetStatusRequest();

    /**
     * @return the type of request.
     */
    GatewayRequestType getType();
}
