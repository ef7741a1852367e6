/*
 * Holds the set of path permissions returned by a list request. hashCode, equals and toString
 * depend only on that set.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.PathPermission;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Result for listing path permissions.
 *
 **/
@Immutable
public final class ListPathPermissionsResult {

    private final Set<PathPermission> permissions;

    /**
     * Constructor.
     *
     * @param permissions the permissions
     */
    public ListPathPermissionsResult(Set<PathPermission> permissions) {
        // The given set is kept by reference and not copied, so a null set would make hashCode and
        // equals throw.
        this.permissions = permissions;
    }

    /**
     * @return the set of permissions
     */
    public Set<PathPermission> getPermissions() {
        return permissions;
    }

    @Override
    public int hashCode() {
        return permissions.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ListPathPermissionsResult other = (ListPathPermissionsResult) o;
        // Set.equals compares members only, so results holding the same permissions are equal
        // whatever Set implementation each one wraps.
        return permissions.equals(other.getPermissions());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + permissions;
    }
}
