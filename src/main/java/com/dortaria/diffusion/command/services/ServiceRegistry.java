package com.dortaria.diffusion.command.services;

import com.dortaria.diffusion.command.receiver.CommandService;

/**
 * Resolves service identifiers to services.
 *
 * @param <S> The session type
 */
public interface ServiceRegistry<S> {

    /**
     * Return the service registered against serviceId.
     * @param serviceId the service identifier
     * @return the service registered against serviceId
     */
    CommandService<?, ?, ? super S> get(int serviceId);

}
