package com.dortaria.diffusion.command.commands.control.authentication;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An immutable response from a Peer Authenticator, wrapping an authenticator
 * response or signalling failure.
 */
@Immutable
public final class PeerAuthenticatorResponse {

    /**
     * Generic authentication fail response.
     */
    public static final PeerAuthenticatorResponse FAIL = new PeerAuthenticatorResponse(null);
    
    /**
     * Authentication ALLOW response with no user properties specified.
     */
    public static final PeerAuthenticatorResponse ALLOW_NO_PROPERTIES =
            new PeerAuthenticatorResponse(AuthenticatorResponse.allow(Collections.emptyMap()));

    /**
     * ABSTAIN response.
     */
    public static final PeerAuthenticatorResponse ABSTAIN = new PeerAuthenticatorResponse(
            AuthenticatorResponse.ABSTAIN);

    /**
     * DENY response.
     */
    public static final PeerAuthenticatorResponse DENY = new PeerAuthenticatorResponse(AuthenticatorResponse.DENY);

    /**
     * Build an ALLOW response with the given user authentication attributes.
     *
     * @param userProperties the user authentication attributes, may be null
     * @return The response
     */
    public static PeerAuthenticatorResponse allow(Map<String, String> userProperties) {
        // userProperties may be null. That result is not equal to ALLOW_NO_PROPERTIES, which wraps
        // an empty map.
        return new PeerAuthenticatorResponse(AuthenticatorResponse.allow(userProperties));
    }

    /**
     * Null marks a failure, which is distinct from a DENY, ABSTAIN or ALLOW decision.
     */
    private final AuthenticatorResponse theResponse;

    /**
     * Creates a new response wrapping the given authenticator response.
     * 
     * @param response the gotten authenticator response, or null for a failure
     */
    public PeerAuthenticatorResponse(AuthenticatorResponse response) {
        // Any instance built with null equals FAIL, so failure should be tested with equals rather
        // than identity.
        theResponse = response;
    }

    /**
     * @return the gotten Authenticator Response object
     */
    public AuthenticatorResponse getResponse() {
        return theResponse;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // FAIL hashes to 31. Any other instance hashes to 31 plus the wrapped response's hash.
        result = prime * result + ((theResponse == null) ? 0 : theResponse.hashCode());
        return result;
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
        PeerAuthenticatorResponse other = (PeerAuthenticatorResponse) obj;
        return Objects.equals(theResponse, other.theResponse);
    }

    @Override
    public String toString() {
        return "PeerAuthenticatorResponse [Response=" + theResponse + "]";
    }

}
