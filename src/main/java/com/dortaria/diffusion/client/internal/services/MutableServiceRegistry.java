package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceRegistry;

/**
 * The {@link ServiceRegistry} that can be updated.
 *
 */
public interface MutableServiceRegistry
    extends ServiceRegistry<InternalSession> {

    /**
     * Register a new service.
     *
     * @param serviceDefinition
     *            the service to register
     * @param service
     *            the service
     * @param <C>
     *            the type of the request
     * @param <R>
     *            the type of the response
     */
    <C, R> void add(
        ServiceDefinition<C, R> serviceDefinition,
        CommandService<C, R, InternalSession> service);

}
