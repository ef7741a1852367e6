package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A request to obtain properties from a client session.
 *
 */
@Immutable
public final class GetSessionPropertiesRequest extends AbstractSessionIdRequest {

    /** Properties required by caller. */
    private final Set<String> theRequiredProperties;

    /**
     * Constructor.
     *
     * @param sessionId          The session identifier of the client.
     * @param requiredProperties Properties required by caller.
     */
    public GetSessionPropertiesRequest(
            InternalSessionId sessionId,
            Set<String> requiredProperties) {
        // The session identifier is handled by the superclass, which also takes part in equality
        // and the string form.
        super(sessionId);
        // The set is passed through ImmutableSet.from, so the field can be handed out by the
        // getter without a further copy.
        theRequiredProperties = ImmutableSet.from(requiredProperties);
    }

    /**
     * @return The properties request by the caller.
     */
    public Set<String> getRequiredProperties() {
        return theRequiredProperties;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Combines the superclass hash with the property set, keeping it consistent with equals.
        result = 31 * result + theRequiredProperties.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // The cast below relies on the superclass equals returning false for any other type or
        // null.
        if (!super.equals(o)) {
            return false;
        }
        final GetSessionPropertiesRequest other = (GetSessionPropertiesRequest) o;
        return theRequiredProperties.equals(other.theRequiredProperties);
    }

    @Override
    protected void appendStringDetails(StringBuilder result) {
        super.appendStringDetails(result);
        // Appends the properties after the superclass details, separated by a comma.
        result.append(", ").append(theRequiredProperties);
    }
}
