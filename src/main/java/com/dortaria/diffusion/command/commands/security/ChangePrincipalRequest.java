package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.Credentials;

import net.jcip.annotations.Immutable;

/**
 * Request to change the principal of a session.
 */
@Immutable
public final class ChangePrincipalRequest {

    private final String principal;
    private final Credentials credentials;

    /**
     * Constructor.
     *
     * @param principal the new principal
     * @param credentials the credentials for the principal
     */
    public ChangePrincipalRequest(String principal, Credentials credentials) {
        this.principal = principal;
        this.credentials = credentials;
    }

    /**
     * @return the principal
     */
    public String getPrincipal() {
        return principal;
    }

    /**
     * @return the credentials
     */
    public Credentials getCredentials() {
        return credentials;
    }

    @Override
    public int hashCode() {
        // Both fields must be non-null, because hashCode and equals dereference them.
        return 31 * principal.hashCode() + credentials.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ChangePrincipalRequest)) {
            return false;
        }
        final ChangePrincipalRequest other = (ChangePrincipalRequest) o;
        // Credentials take part in equality, so two requests for one principal with different
        // credentials are unequal even though they print alike.
        return principal.equals(other.principal)
            && credentials.equals(other.credentials);
    }

    /**
     * The credentials are not printed.
     */
    @Override
    public String toString() {
        return String.format("%s[%s]", getClass().getSimpleName(), principal);
    }
}
