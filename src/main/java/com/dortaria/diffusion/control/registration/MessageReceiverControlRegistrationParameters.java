package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Parameters for a message receiver control service.
 * <p>
 * Uniquely identified by service ID, group, topic path and property keys.
 *
 */
@Immutable
public final class MessageReceiverControlRegistrationParameters extends ControlRegistrationParameters {
    private final String theTopicPath;
    private final List<String> thePropertyKeys;

    /**
     * Constructor.
     *
     * @param serviceDefinition
     *            the service that is registering
     * @param group
     *            the control group
     * @param topicPath
     *            name of topic associated with this control
     * @param propertyKeys
     *            the property keys.
     */
    public MessageReceiverControlRegistrationParameters(ServiceDefinition<?, ?> serviceDefinition,
            ControlGroup group, String topicPath, List<String> propertyKeys) {

        // Only the service's ID is kept from the definition.
        this(serviceDefinition.getID(), group, topicPath, propertyKeys);
    }

    /**
     * Constructor. Internal use by serialiser.
     *
     * @param serviceId
     *            the service ID
     * @param group
     *            the control group
     * @param topicPath
     *            name of topic associated with this control
     * @param propertyKeys
     *            the property keys.
     */
    /* package */ MessageReceiverControlRegistrationParameters(int serviceId, ControlGroup group,
            String topicPath, List<String> propertyKeys) {

        super(serviceId, group);

        this.theTopicPath = topicPath;
        // The list is stored as given, so later changes to the caller's list show through this
        // object.
        this.thePropertyKeys = propertyKeys;
    }

    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * Callers get a read-only view; the stored list itself is not copied.
     */
    public List<String> getPropertyKeys() {
        return Collections.unmodifiableList(thePropertyKeys);
    }

    /**
     * Hashes only the topic path and keys, so objects differing only in service ID or group share
     * a hash; equals still tells them apart.
     */
    @Override
    public int hashCode() {
        return Objects.hash(theTopicPath, thePropertyKeys);
    }

    @Override
    public boolean equals(Object o) {
        // The base check covers identity, null, the exact class, service ID and group, so the cast
        // below cannot fail.
        if (!super.equals(o)) {
            return false;
        }

        final MessageReceiverControlRegistrationParameters that = (MessageReceiverControlRegistrationParameters) o;
        // Key order matters, because list equality compares element by element.
        return theTopicPath.equals(that.theTopicPath) && thePropertyKeys.equals(that.thePropertyKeys);
    }

    @Override
    public String toStringDetails() {
        return super.toStringDetails() + ", " + theTopicPath + ", " + thePropertyKeys;
    }
}
