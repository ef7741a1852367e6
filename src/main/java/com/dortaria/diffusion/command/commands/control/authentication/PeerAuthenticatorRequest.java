/*
 * Holds the five inputs for a peer authentication call: a handler name plus the principal,
 * credentials, current session properties and proposed properties. Values are stored as passed,
 * with no copying or null checks. The class exposes them only through getters and defines value
 * equality, hashing and a text form over all five fields.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * An immutable request object to send to a Peer Authenticator controller.
 */
@Immutable
public final class PeerAuthenticatorRequest {
    private final String theHandlerName;
    private final String thePrincipal;
    private final Credentials theCredentials;
    /**
     * The maps are kept by reference, so if the caller changes them after construction the changes
     * show through the getters and alter hashCode and equals.
     */
    private final Map<String, String> theSessionProperties;
    private final Map<String, String> theProposedProperties;

    /**
     * Constructor.
     *
     * @param handlerName The handler name
     * @param principal The principal
     * @param credentials The credentials
     * @param sessionProperties Session properties
     * @param proposedProperties Proposed authentication properties
     */
    public PeerAuthenticatorRequest(
            String handlerName,
            String principal,
            Credentials credentials,
            Map<String, String> sessionProperties,
            Map<String, String> proposedProperties) {
        theHandlerName = handlerName;
        thePrincipal = principal;
        theCredentials = credentials;
        theSessionProperties = sessionProperties;
        theProposedProperties = proposedProperties;
    }

    /**
     * @return The handler name
     */
    public String getHandlerName() {
        return theHandlerName;
    }

    /**
     * @return The principal
     */
    public String getPrincipal() {
        return thePrincipal;
    }

    /**
     * @return The credentials
     */
    public Credentials getCredentials() {
        return theCredentials;
    }

    /**
     * @return The current session properties
     */
    public Map<String, String> getSessionProperties() {
        return theSessionProperties;
    }

    /**
     * @return The proposed authentication properties
     */
    public Map<String, String> getProposedProperties() {
        return theProposedProperties;
    }

    @Override
    public int hashCode() {
        // Starts from 31 and folds in each field as result * 31 + hash, so after the handler name
        // the value is 961 plus that name's hash; every field is dereferenced, so all five must be
        // non-null or this throws NullPointerException.
        int result = 31;
        result = result * 31 + theHandlerName.hashCode();
        result = result * 31 + thePrincipal.hashCode();
        result = result * 31 + theCredentials.hashCode();
        result = result * 31 + theSessionProperties.hashCode();
        result = result * 31 + theProposedProperties.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact runtime classes; since the class is final, only other
        // PeerAuthenticatorRequest instances pass, which lets the cast below succeed.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PeerAuthenticatorRequest other = (PeerAuthenticatorRequest) o;
        return theHandlerName.equals(other.theHandlerName) &&
                thePrincipal.equals(other.thePrincipal) &&
                theCredentials.equals(other.theCredentials) &&
                theSessionProperties.equals(other.theSessionProperties) &&
                theProposedProperties.equals(other.theProposedProperties);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        // Lists the fields in constructor order, labelling the handler name as handler.
        sb.append("PeerAuthenticatorRequest [")
                .append("handler=").append(theHandlerName)
                .append(", principal=").append(thePrincipal)
                .append(", credentials=").append(theCredentials)
                .append(", sessionProperties=").append(theSessionProperties)
                .append(", proposedProperties=").append(theProposedProperties)
                .append(']')
                ;
        return sb.toString();
    }
}
