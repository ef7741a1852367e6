/*
 * Holds the set of global permissions returned by a list request, with value equality based only
 * on that set.
 */
package com.dortaria.diffusion.command.commands.security;

import com.dortaria.diffusion.client.types.GlobalPermission;

import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Result for listing global permissions.
 *
 **/
@Immutable
public final class ListGlobalPermissionsResult {

    private final Set<GlobalPermission> permissions;

    /**
     * Constructor.
     *
     * @param permissions the permissions
     */
    public ListGlobalPermissionsResult(Set<GlobalPermission> permissions) {
        // The set reference is kept as given and no copy is made here, so a null set would make
        // hashCode and equals throw.
        this.permissions = permissions;
    }

    /**
     * @return the set of permissions
     */
    public Set<GlobalPermission> getPermissions() {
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
        // Exact class comparison is used instead of instanceof, so only another
        // ListGlobalPermissionsResult can be equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ListGlobalPermissionsResult other = (ListGlobalPermissionsResult) o;
        // Set.equals compares members only, so results built from different Set implementations or
        // iteration orders still match. This agrees with hashCode, which uses the set's hash.
        return permissions.equals(other.getPermissions());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + permissions;
    }
}
