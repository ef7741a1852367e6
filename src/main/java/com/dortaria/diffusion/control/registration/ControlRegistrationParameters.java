package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;

import net.jcip.annotations.Immutable;

/**
 * The registration parameters for a control-related server service e.g. the parameters that uniquely define the
 * service with the server.
 *
 */
@Immutable
public class ControlRegistrationParameters {
    private final int serviceId;
    private final ControlGroup group;

    /**
     * Constructor.
     *
     * @param service who is registering
     * @param group the control group used for service registration
     */
    public ControlRegistrationParameters(ServiceDefinition<?, ?> service, ControlGroup group) {
        // Only the service's ID is kept, so two services with equal IDs give equal parameters.
        this(service.getID(), group);
    }

    /**
     * Internal use by the serialiser
     *
     * @param serviceId the service ID
     * @param group the control group used for service registration
     */
    /* package */ ControlRegistrationParameters(int serviceId, ControlGroup group) {
        // The group is stored as given; hashCode and equals dereference it, so a null group makes
        // them throw.
        this.serviceId = serviceId;
        this.group = group;
    }

    /**
     * @return the service ID.
     */
    public final int getServiceId() {
        return serviceId;
    }

    /**
     * @return the control group
     */
    public final ControlGroup getControlGroup() {
        return group;
    }

    /**
     * With prime 31, service ID 2 and a group hash of 5 give 2 * 31 + 5 = 67.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = serviceId;
        result = prime * result + group.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class check keeps a base instance from equalling a subclass instance with the
        // same ID and group.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ControlRegistrationParameters that = (ControlRegistrationParameters) o;

        return serviceId == that.serviceId
            && group.equals(that.group);
    }

    /**
     * Final so the output is always the simple class name with the details in brackets; subclasses
     * extend toStringDetails instead.
     */
    @Override
    public final String toString() {
        return getClass().getSimpleName() + "(" + toStringDetails() + ")";
    }

    /**
     * Subclass use when providing the string details for the object.
     *
     * @return The string details of the object.
     */
    protected String toStringDetails() {
        return serviceId + ", " + group;
    }
}
