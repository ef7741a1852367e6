/*
 * Holds one role's name, permissions, included roles and optional locking principal as fixed
 * values. The collections passed in are wrapped in unmodifiable views, so the getters hand out
 * read-only access. Equality and hash code use all six fields. A static helper maps path
 * permissions to topic permissions by their constant names.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.client.types.TopicPermission;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link SecurityControl.Role}.
 */
@Immutable
public final class RoleImpl implements SecurityControl.Role {

    private final String name;
    private final Set<GlobalPermission> globalPermissions;
    private final Set<PathPermission> defaultPathPermissions;
    private final Map<String, Set<PathPermission>> pathPermissions;
    private final Set<String> includedRoles;
    /**
     * Null when the role is not locked; getLockingPrincipal turns this into an Optional, and
     * equals compares it with Objects.equals.
     */
    private final String lockingPrincipal;

    /**
     * Constructor.
     *
     * @param name the role name
     * @param globalPermissions the global permissions
     * @param defaultPathPermissions the default path permissions
     * @param pathPermissions the path permissions, by path
     * @param includedRoles the included roles
     * @param lockingPrincipal the locking principal, or null if the role is not locked
     */
    public RoleImpl(
        String name,
        Set<GlobalPermission> globalPermissions,
        Set<PathPermission> defaultPathPermissions,
        Map<String, Set<PathPermission>> pathPermissions,
        Set<String> includedRoles,
        String lockingPrincipal) {
        this.name = name;
        // The collections are wrapped, not copied. Callers cannot change them through the getters,
        // but later changes the constructor's caller makes to the originals still show through. A
        // null argument throws NullPointerException here.
        this.globalPermissions = Collections.unmodifiableSet(globalPermissions);
        this.defaultPathPermissions = Collections.unmodifiableSet(defaultPathPermissions);
        // Only the outer map is made unmodifiable; the permission sets held as its values stay as
        // they were passed.
        this.pathPermissions = Collections.unmodifiableMap(pathPermissions);
        this.includedRoles = Collections.unmodifiableSet(includedRoles);
        this.lockingPrincipal = lockingPrincipal;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<GlobalPermission> getGlobalPermissions() {
        return globalPermissions;
    }

    @Override
    public Set<PathPermission> getDefaultPathPermissions() {
        return defaultPathPermissions;
    }

    @Override
    public Map<String, Set<PathPermission>> getPathPermissions() {
        return pathPermissions;
    }

    @Override
    public Set<String> getIncludedRoles() {
        return includedRoles;
    }

    @Override
    public Optional<String> getLockingPrincipal() {
        // Empty when the role is not locked.
        return Optional.ofNullable(lockingPrincipal);
    }

    /**
     * Convert path permissions to the equivalent topic permissions.
     *
     * @param permissions the path permissions
     * @return the topic permissions with the same names
     */
    @SuppressWarnings("deprecation")
    public static Set<TopicPermission> toTopicPermissions(Set<PathPermission> permissions) {
        // An EnumSet iterates in the enum's declaration order, whatever the order of the input. An
        // empty input gives an empty result.
        final Set<TopicPermission> result = EnumSet.noneOf(TopicPermission.class);
        // Each constant is matched by name, so a permission named X becomes TopicPermission.X.
        // UNKNOWN_PATH_PERMISSION becomes UNKNOWN_TOPIC_PERMISSION. valueOf throws
        // IllegalArgumentException for any name with no topic constant.
        for (PathPermission permission : permissions) {
            // The two enums share their constant names, apart from the unknown permission.
            result.add(permission == PathPermission.UNKNOWN_PATH_PERMISSION ?
                TopicPermission.UNKNOWN_TOPIC_PERMISSION :
                TopicPermission.valueOf(permission.name()));
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal roles always hash alike. Objects.hash
        // accepts the null locking principal.
        return Objects.hash(
            name,
            globalPermissions,
            defaultPathPermissions,
            pathPermissions,
            includedRoles,
            lockingPrincipal);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so only another RoleImpl can be equal; other Role implementations
        // never are.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final RoleImpl other = (RoleImpl) o;
        // name.equals requires the name of this role to be non-null.
        return name.equals(other.name)
            && globalPermissions.equals(other.globalPermissions)
            && defaultPathPermissions.equals(other.defaultPathPermissions)
            && pathPermissions.equals(other.pathPermissions)
            && includedRoles.equals(other.includedRoles)
            && Objects.equals(lockingPrincipal, other.lockingPrincipal);
    }

    @Override
    public String toString() {
        // The locking principal prints as "null" when the role is not locked.
        return String.format(
            "%s[name=%s, globalPermissions=%s, defaultPathPermissions=%s, pathPermissions=%s, " +
                "includedRoles=%s, lockingPrincipal=%s]",
            getClass().getSimpleName(),
            name,
            globalPermissions,
            defaultPathPermissions,
            pathPermissions,
            includedRoles,
            lockingPrincipal);
    }
}
