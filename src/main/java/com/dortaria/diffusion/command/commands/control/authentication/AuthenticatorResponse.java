package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;

import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Contains details of the response to an external authenticator controller.
 */
@Immutable
public final class AuthenticatorResponse {
    /**
     * The immutable singleton DENY response.
     */
    public static final AuthenticatorResponse DENY = new AuthenticatorResponse(TypeCode.DENY);

    /**
     * The immutable singleton ABSTAIN response.
     */
    public static final AuthenticatorResponse ABSTAIN = new AuthenticatorResponse(TypeCode.ABSTAIN);

    /**
     * Build an ALLOW response with the given user authentication attributes.
     *
     * @param properties the user authentication attributes, may be null
     * @return The response
     */
    public static AuthenticatorResponse allow(Map<String, String> properties) {
        // properties may be null. The response is still ALLOW, and the callback then receives
        // null.
        return new AuthenticatorResponse(TypeCode.ALLOW, properties);
    }

    /**
     * DENY and ABSTAIN always have null properties. Only allow can supply a map.
     */
    private final TypeCode type;
    private final Map<String, String> properties;

    private AuthenticatorResponse(TypeCode code) {
        this(code, null);
    }

    private AuthenticatorResponse(TypeCode type, Map<String, String> properties) {
        this.type = type;
        this.properties = properties;
    }

    /**
     * @return The {@link TypeCode#DENY DENY}, {@link TypeCode#ABSTAIN ABSTAIN}, or {@link TypeCode#ALLOW ALLOW} code.
     */
    public TypeCode getType() {
        return type;
    }

    /**
     * @return The {@link Map} of properties; this may well be {@code null}, and
     *         should only ever be non-{@code null} when {@link #getType()}
     *         equals {@link TypeCode#ALLOW ALLOW}.
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Send the authenticator response to the given {@link Authenticator.Callback}, following
     * a call to {@link Authenticator#authenticate authenticate}.
     *
     * @param callback the callback to notify
     */
    public void apply(Authenticator.Callback callback) {
        // DENY is handled by the default branch, so any type other than ALLOW or ABSTAIN denies.
        switch (type) {
            case ALLOW:
                callback.allow(properties);
                break;
            case ABSTAIN:
                callback.abstain();
                break;
            default:
                callback.deny();
                break;
        }
    }

    /**
     * The type of response to return
     */
    public enum TypeCode {
        /**
         * Deny access.
         *
         * @see com.dortaria.diffusion.client.security.authentication.Authenticator.Callback#deny()
         */
        DENY,

        /**
         * Abstain from the decision.
         *
         * @see com.dortaria.diffusion.client.security.authentication.Authenticator.Callback#abstain()
         */
        ABSTAIN,

        /**
         * Allow authentication and optionally provide user attributes.
         *
         * @see com.dortaria.diffusion.client.security.authentication.Authenticator.Callback#allow(Map)
         */
        ALLOW
    }

    @Override
    public int hashCode() {
        // Null properties add 0 to the hash. An empty map also hashes to 0, so ALLOW with null and
        // ALLOW with an empty map hash alike but are not equal.
        return 31 * type.hashCode() +
                (properties == null ? 0 : properties.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AuthenticatorResponse other = (AuthenticatorResponse) o;
        // Equality depends on type and properties, not identity. A separately built DENY or
        // ABSTAIN therefore equals the singleton.
        return type == other.type && Objects.equals(properties, other.properties);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(50);
        sb.append("AuthenticatorResponse [type=").append(type);
        // Properties are left out when null, as they always are for DENY and ABSTAIN.
        if (properties != null) {
            sb.append(", properties=").append(properties);
        }
        sb.append(']');
        return sb.toString();
    }
}
