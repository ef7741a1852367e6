package com.dortaria.diffusion.command.services;

/**
 * Used to obtain service definitions by the internal services.
 */
public interface ServiceDefinitionRegistry {

    /**
     * @param <C> the Command type
     * @param <R> the Response type
     * @param serviceID the ID of the service
     * @return the service definition for the ID
     */
    @SuppressWarnings("unchecked")
    <C, R> ServiceDefinition<C, R> getService(int serviceID);

}
