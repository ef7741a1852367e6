/*
 * A request with no fields that asks for the gateway status. With no state, any two instances are
 * equal and hash the same.
 */
package com.dortaria.diffusion.command.commands.gateway.status;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;

import net.jcip.annotations.Immutable;

/**
 * The {@link GatewayRequest} for getting the status of the gateway.
 *
 */
@Immutable
public final class GetStatusRequest implements GatewayRequest {

    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.GET_STATUS;
    }

    @Override
    public int hashCode() {
        // Hashes on the request type constant, so all instances give one value, in line with
        // equals.
        return GatewayRequestType.GET_STATUS.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Every GetStatusRequest is equal to every other because there are no fields to compare.
        return obj instanceof GetStatusRequest;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
