package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;

import net.jcip.annotations.Immutable;

/**
 * Parameters for the registration of an authenticator.
 * <p>
 * Uniquely identified by service ID, group, and authenticator name.
 */
@Immutable
public final class AuthenticatorRegistrationParameters extends ControlRegistrationParameters {
    private final String name;

    /**
     * Constructor.
     *
     * @param service who is registering
     * @param group the control group used for service registration
     * @param name the name of the authenticator
     */
    public AuthenticatorRegistrationParameters(ServiceDefinition<?, ?> service, ControlGroup group, String name) {
        // Only the service ID is kept, so services with the same ID give equal parameters.
        this(service.getID(), group, name);
    }

    /**
     * Internal use by the serialiser
     *
     * @param serviceId the service ID
     * @param group the control group used for service registration
     * @param name the name of the authenticator
     */
    /* package */ AuthenticatorRegistrationParameters(int serviceId, ControlGroup group, String name) {
        super(serviceId, group);
        this.name = name;
    }

    /**
     * @return the authenticator name
     */
    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // The name is added to the base hash, matching equals, which adds the name to the base
        // comparison. A null name throws.
        int result = super.hashCode();
        result = prime * result + name.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // The base check includes the exact class, so the cast below cannot fail.
        if (!super.equals(o)) {
            return false;
        }

        final AuthenticatorRegistrationParameters that = (AuthenticatorRegistrationParameters) o;
        return name.equals(that.name);
    }

    @Override
    protected String toStringDetails() {
        // The name comes after the base details.
        return super.toStringDetails() + ", " + name;
    }
}
