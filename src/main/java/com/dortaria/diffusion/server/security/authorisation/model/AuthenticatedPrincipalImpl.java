/*
 * Immutable pairing of a principal name with its roles, plus a shared placeholder for the case of
 * no authenticated principal. Equality and hashing cover both fields, while toString gives only
 * the principal name.
 */
package com.dortaria.diffusion.server.security.authorisation.model;

import com.dortaria.diffusion.collections.ImmutableSet;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link AuthenticatedPrincipal}.
 *
 */
@Immutable
public final class AuthenticatedPrincipalImpl implements AuthenticatedPrincipal {

    /**
     * Placeholder used when there is no authenticated principal.
     */
    public static final AuthenticatedPrincipal NO_AUTHENTICATED_PRINCIPAL =
        new AuthenticatedPrincipalImpl("<none>", ImmutableSet.empty());

    private final String principal;
    /**
     * Stored as given, so the caller decides whether the set can change.
     * AuthenticatedPrincipalSerialiser builds it with ImmutableSet.from.
     */
    private final Set<String> roles;

    /**
     * Constructor.
     *
     * @param principal the principal
     * @param roles the roles
     */
    public AuthenticatedPrincipalImpl(String principal, Set<String> roles) {
        this.principal = principal;
        this.roles = roles;
    }

    @Override
    public String getPrincipal() {
        return principal;
    }

    @Override
    public Set<String> getAssignedRoles() {
        return roles;
    }

    @Override
    public int hashCode() {
        // Computes 31 times the principal hash plus the roles hash, using the same two fields that
        // equals compares.
        return principal.hashCode() * 31 + roles.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        final AuthenticatedPrincipalImpl other = (AuthenticatedPrincipalImpl) o;
        return principal.equals(other.principal) && roles.equals(other.roles);
    }

    @Override
    public String toString() {
        return principal;
    }
}
