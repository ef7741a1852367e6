package com.dortaria.diffusion.command.services;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;

/**
 * A one-way service takes a command to perform an action but will provide
 * no response to the action.
 *
 * @param <C> the Command type
 */
public interface OneWayServiceDefinition<C> extends ServiceDefinition<C, Void> {

    @Override
    int getID();

    @Override
    String getName();

    /**
     * One serialiser for the command only, because a one-way service sends no response.
     * Implementations still have to provide the inherited serialisersFor.
     */
    Serialiser<C> serialiserFor(
        SerialisationContext serialisationContext,
        ClientType senderType,
        int sendersProtocolVersion);

}
