/*
 * A request with no fields that asks for the client configuration schema and the current
 * configuration. Since it holds no state, any two instances are equal and share one hash code.
 */
package com.dortaria.diffusion.command.commands.gateway.configuration;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;

import net.jcip.annotations.Immutable;

/**
 * The {@link GatewayRequest} for getting the client configuration schema and
 * current configuration.
 *
 */
@Immutable
public final class GetConfigurationRequest implements GatewayRequest {

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.GET_CONFIGURATION;
    }

    @Override
    public int hashCode() {
        // Hashes on the request type constant, so every instance gives the same value, which
        // matches equals.
        return GatewayRequestType.GET_CONFIGURATION.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any instance of this class is equal to any other because there are no fields to compare.
        return obj instanceof GetConfigurationRequest;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
