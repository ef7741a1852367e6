package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;

import net.jcip.annotations.Immutable;

/**
 * Parameters for a topic-related control service.
 * <p>
 * Uniquely identified by service ID, group, and topic path.
 *
 */
@Immutable
public final class TopicControlRegistrationParameters extends ControlRegistrationParameters {
    private final String path;

    /**
     * Constructor.
     *
     * @param service who is registering
     * @param group the control group used for service registration
     * @param path of the topic that is being registered
     */
    public TopicControlRegistrationParameters(ServiceDefinition<?, ?> service, ControlGroup group, String path) {
        // Only the service's ID is kept from the definition.
        this(service.getID(), group, path);
    }

    /**
     * Internal use by the serialiser
     *
     * @param serviceID the service ID
     * @param group the control group used for service registration
     * @param path the path of the topic that is being registered
     */
    /* package */ TopicControlRegistrationParameters(int serviceID, ControlGroup group,
        String path) {

        // The path is stored as given; hashCode and equals dereference it, so a null path makes
        // them throw.
        super(serviceID, group);
        this.path = path;
    }

    /**
     * @return the topic path
     */
    public String getPath() {
        return path;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Builds on the base hash, so the service ID, group and path all contribute.
        int result = super.hashCode();
        result = prime * result + path.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // The base check includes the exact class, so the cast below cannot fail.
        if (!super.equals(o)) {
            return false;
        }

        final TopicControlRegistrationParameters that = (TopicControlRegistrationParameters) o;
        return path.equals(that.path);
    }

    @Override
    public String toStringDetails() {
        return super.toStringDetails() + ", " + path;
    }
}
