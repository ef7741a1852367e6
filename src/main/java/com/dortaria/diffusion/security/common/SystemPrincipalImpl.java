/*
 * Immutable value describing a system principal: a name, a set of assigned roles and an optional
 * locking principal. The two-argument constructor delegates to the three-argument one with no
 * locking principal. Roles are passed through ImmutableSet.from at construction, and
 * getAssignedRoles hands out that result. equals, hashCode and toString all cover the same three
 * fields, so two instances are equal exactly when name, roles and locking principal all match.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl;
import com.dortaria.diffusion.collections.ImmutableSet;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SystemAuthenticationControl.SystemPrincipal}.
 *
 */
@Immutable
public final class SystemPrincipalImpl implements SystemAuthenticationControl.SystemPrincipal {

    private final String name;
    private final Set<String> roles;
    /**
     * May be null; getLockingPrincipal reports a null value as an empty Optional.
     */
    private final String lockingPrincipal;

    /**
     * Constructor.
     *
     * @param name the principal name
     * @param roles the roles
     */
    public SystemPrincipalImpl(String name, Set<String> roles) {
        // Passes a null locking principal, so principals built this way return Optional.empty()
        // from getLockingPrincipal.
        this(name, roles, null);
    }

    /**
     * Constructor.
     *
     * @param name the principal name
     * @param roles the roles
     * @param lockingPrincipal the locking principal
     */
    public SystemPrincipalImpl(String name, Set<String> roles, String lockingPrincipal) {
        this.name = name;
        // Roles are held as the ImmutableSet built from the argument, not as the set the caller
        // passed.
        this.roles = ImmutableSet.from(roles);
        this.lockingPrincipal = lockingPrincipal;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<String> getAssignedRoles() {
        return roles;
    }

    @Override
    public Optional<String> getLockingPrincipal() {
        return Optional.ofNullable(lockingPrincipal);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts a null lockingPrincipal, so principals without one still hash.
        return Objects.hash(name, roles, lockingPrincipal);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SystemPrincipalImpl other = (SystemPrincipalImpl) o;
        // name and roles are compared by calling equals on this instance's fields, so they are
        // expected to be non-null, while lockingPrincipal may be null on either side.
        return name.equals(other.name)
            && roles.equals(other.roles)
            && Objects.equals(lockingPrincipal, other.lockingPrincipal);
    }

    @Override
    public String toString() {
        return String.format(
            "%s[name=%s, roles=%s, lockingPrincipal=%s]",
            getClass().getSimpleName(),
            name,
            roles,
            lockingPrincipal);
    }

}
