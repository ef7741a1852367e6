package com.dortaria.diffusion.command.services;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Optional;

/**
 * Defines metadata and factory methods to create objects needed to support
 * a particular Command Service.
 *
 * @param <C> the Command type
 * @param <R> the Response type
 */
public interface ServiceDefinition<C, R> {

    /**
     * @return The ID of the service, used for routing commands
     */
    int getID();

    /**
     * @return The name of the service, also known as the route
     */
    String getName();

    /**
     * @return If this is deprecated, an optional string with migration advice.
     */
    Optional<String> getDeprecated();

    /**
     * @param serialisationContext the serialisation context
     * @param senderType the sender type
     * @param sendersProtocolVersion the sender's protocol version
     *
     * @return A pair of serialisers to be used for the service
     */
    Pair<Serialiser<C>, Serialiser<R>> serialisersFor(
        SerialisationContext serialisationContext,
        ClientType senderType,
        int sendersProtocolVersion);

}
