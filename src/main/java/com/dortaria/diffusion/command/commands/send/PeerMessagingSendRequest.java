package com.dortaria.diffusion.command.commands.send;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A messaging send request passed between peers, together with the
 * originating session and its properties.
 */
@Immutable
public final class PeerMessagingSendRequest {

    private final InternalSessionId origin;

    /**
     * Held as passed. Equality compares entries, so two maps with the same pairs match whatever
     * their class.
     */
    private final Map<String, String> properties;

    private final MessagingSendRequest request;

    /**
     * Create an instance.
     *
     * @param origin     the session that originated the message.
     * @param properties the session properties.
     * @param request    the messaging send request.
     */
    public PeerMessagingSendRequest(
        final InternalSessionId origin,
        final Map<String, String> properties,
        final MessagingSendRequest request) {
        this.origin = origin;
        this.properties = properties;
        this.request = request;
    }

    /**
     * @return the session that originated the message.
     */
    public InternalSessionId getOrigin() {
        return origin;
    }

    /**
     * @return the request.
     */
    public MessagingSendRequest getRequest() {
        return request;
    }

    /**
     * @return the session properties.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match; since the class is final, this behaves like instanceof.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final PeerMessagingSendRequest that = (PeerMessagingSendRequest) o;
        // Objects.equals tolerates null fields here. MessagingSendRequest itself still
        // dereferences its own fields.
        return Objects.equals(origin, that.origin) &&
            Objects.equals(properties, that.properties) &&
            Objects.equals(request, that.request);
    }

    @Override
    public int hashCode() {
        // The argument order differs from equals, which is harmless: equal objects still hash
        // equally because the same three fields are used.
        return Objects.hash(origin, request, properties);
    }

    @Override
    public String toString() {
        return "PeerMessagingSendRequest{" +
            "origin=" + origin +
            ", properties=" + properties +
            ", request=" + request +
            '}';
    }
}
