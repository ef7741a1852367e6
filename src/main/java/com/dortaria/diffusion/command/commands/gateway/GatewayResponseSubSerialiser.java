package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

/**
 * Sub serialiser for GatewayResponses.
 */
public abstract class GatewayResponseSubSerialiser<T extends GatewayResponse> extends AbstractSerialiser<T> {

}
