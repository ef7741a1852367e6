package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.NoSuchSessionException;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Result containing properties for a client session.
 *
 * A result is returned by the server in reply to an {@link GetSessionPropertiesRequest}.
 *
 */
@Immutable
public final class GetSessionPropertiesResult {

    /**
     * Result indicating that the client session has expired.
     */
    public static final GetSessionPropertiesResult NO_SUCH_SESSION =
            new GetSessionPropertiesResult(Collections.emptyMap());

    /** Properties obtained for client. */
    private final Map<String, String> theProperties;

    /**
     * Creates a result based on the supplied properties.
     *
     * @param properties The session properties.
     * @return The result.
     */
    public static GetSessionPropertiesResult createResult(Map<String, String> properties) {
        // Wrapping keeps callers from changing the map through this result, but changes made by
        // the caller to the passed map are still seen.
        return new GetSessionPropertiesResult(Collections.unmodifiableMap(properties));
    }

    /**
     * Constructor.
     *
     * @param properties The session properties.
     */
    private GetSessionPropertiesResult(Map<String, String> properties) {
        // Only the factory and the constant call this, so every instance holds an unmodifiable
        // map.
        theProperties = properties;
    }

    /**
     * Gets the properties of the client session.
     *
     * @return An immutable map of the client properties.
     */
    public Map<String, String> getProperties() {
        return theProperties;
    }

    /**
     * Gets properties after checking that the session has not expired.
     *
     * @return The properties.
     * @throws NoSuchSessionException if the session has expired.
     */
    public Map<String, String> getPropertiesChecked() {
        // The check is by identity, so a result created from an empty map is still treated as an
        // existing session.
        if (this == NO_SUCH_SESSION) {
            throw new NoSuchSessionException("The client session does not exist.");
        }
        return theProperties;
    }

    @Override
    public int hashCode() {
        return theProperties.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        GetSessionPropertiesResult other = (GetSessionPropertiesResult) obj;
        // NO_SUCH_SESSION and an empty-map result have equal maps but must not be equal, so
        // identity is tested before the maps are compared.
        if (this == NO_SUCH_SESSION) {
            return other == NO_SUCH_SESSION;
        } else if (other == NO_SUCH_SESSION) {
            return false;
        }
        // Because of this, an empty-map result and NO_SUCH_SESSION share the same hash code but
        // are still unequal.
        return theProperties.equals(other.theProperties);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        sb.append(getClass().getSimpleName()).append(" : ");
        if (this == NO_SUCH_SESSION) {
            sb.append("No Session");
        } else {
            sb.append(theProperties.toString());
        }
        return sb.toString();
    }
}
