/*
 * Holds a security configuration as four values: the role names given to anonymous sessions and to
 * named sessions, the list of roles, and the isolated paths. The constructor stores them once, and
 * each getter returns the same object on every call. equals, hashCode and toString are all built
 * from these four values, so two instances built from equal collections are equal and hash alike.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SecurityControl.SecurityConfiguration}.
 */
@Immutable
public final class SecurityConfigurationImpl implements SecurityControl.SecurityConfiguration {

    private final Set<String> rolesForAnonymousSessions;
    private final Set<String> rolesForNamedSessions;
    private final List<SecurityControl.Role> roles;
    private final Set<String> isolatedPaths;

    /**
     * Constructor.
     *
     * @param rolesForAnonymousSessions the roles assigned to anonymous sessions
     * @param rolesForNamedSessions the roles assigned to named sessions
     * @param roles the roles
     * @param isolatedPaths the isolated paths
     */
    public SecurityConfigurationImpl(
        Set<String> rolesForAnonymousSessions,
        Set<String> rolesForNamedSessions,
        List<SecurityControl.Role> roles,
        Set<String> isolatedPaths) {
        this.rolesForAnonymousSessions = rolesForAnonymousSessions;
        this.rolesForNamedSessions = rolesForNamedSessions;
        // Only the role list is wrapped in an unmodifiable view, which still shows later changes
        // the caller makes to the list it passed. The three sets are kept as passed, so they are
        // shared with the caller. A null list fails here with NullPointerException.
        this.roles = Collections.unmodifiableList(roles);
        this.isolatedPaths = isolatedPaths;
    }

    @Override
    public Set<String> getRolesForAnonymousSessions() {
        return rolesForAnonymousSessions;
    }

    @Override
    public Set<String> getRolesForNamedSessions() {
        return rolesForNamedSessions;
    }

    @Override
    public List<SecurityControl.Role> getRoles() {
        return roles;
    }

    @Override
    public Set<String> getIsolatedPaths() {
        return isolatedPaths;
    }

    @Override
    public int hashCode() {
        return Objects.hash(rolesForAnonymousSessions, rolesForNamedSessions, roles, isolatedPaths);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means only another
        // SecurityConfigurationImpl can be equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SecurityConfigurationImpl other = (SecurityConfigurationImpl) o;
        // Roles are compared as lists, so the same roles in another order make two configurations
        // unequal, while the sets compare by content regardless of order.
        return rolesForAnonymousSessions.equals(other.rolesForAnonymousSessions)
            && rolesForNamedSessions.equals(other.rolesForNamedSessions)
            && roles.equals(other.roles)
            && isolatedPaths.equals(other.isolatedPaths);
    }

    @Override
    public String toString() {
        return String.format(
            "%s[anonymous=%s, named=%s, roles=%s, isolatedPaths=%s]",
            getClass().getSimpleName(),
            rolesForAnonymousSessions,
            rolesForNamedSessions,
            roles,
            isolatedPaths);
    }
}
