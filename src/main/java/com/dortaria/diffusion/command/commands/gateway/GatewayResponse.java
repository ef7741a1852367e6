package com.dortaria.diffusion.command.commands.gateway;

/**
 * Interface for gateway responses.
 */
public interface GatewayResponse {

    /**
     * @return the type of response.
     */
    GatewayRequestType getType();
}
