package com.dortaria.diffusion.command.services.definition;

import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.Optional;

/**
 * Defines metadata, and factory methods to create objects needed to support
 * a particular pure Diffusion Service.
 *
 * This is not intended to be part of an API, only internal
 * API use.
 *
 * @param <C> the Command type
 * @param <R> the Response type
 */
public abstract class ServiceDefinitionImpl<C, R> implements ServiceDefinition<C, R> {

    /**
     * Constructor.
     *
     * @param serviceID the service identification
     * @param serviceName the service name
     * @param deprecated the deprecation notice, or null if not deprecated
     */
    public ServiceDefinitionImpl(int serviceID, String serviceName, String deprecated) {
        this.serviceID = serviceID;
        this.serviceName = serviceName;
        // deprecated may be null, meaning not deprecated.
        this.deprecated = deprecated;
    }

    @Override
    public int getID() {
        return serviceID;
    }

    @Override
    public String getName() {
        return serviceName;
    }

    @Override
    public int hashCode() {
        // The hash is the ID alone, which matches equals comparing only IDs.
        return serviceID;
    }

    @Override
    public Optional<String> getDeprecated() {
        // A null notice becomes an empty Optional.
        return Optional.ofNullable(deprecated);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any subclass qualifies, so definitions of different classes with the same ID are equal.
        // Name, deprecation and type parameters are ignored.
        if (!(o instanceof ServiceDefinitionImpl)) {
            return false;
        }
        ServiceDefinitionImpl other = (ServiceDefinitionImpl)o;
        return other.serviceID == serviceID;
    }

    @Override
    public String toString() {
        // For example, name "ping" and ID 12 give "ping<12>". A null name gives "null<12>".
        return String.format("%s<%d>", getName(), serviceID);
    }

    /**
     * The service name.
     */
    private final String serviceName;

    /**
     * The service ID.
     */
    private final int serviceID;

    /**
     * Any deprecation notice.
     */
    private final String deprecated;

}
