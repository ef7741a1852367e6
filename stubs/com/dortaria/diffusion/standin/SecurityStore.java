// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: the security store (roles and their permissions, default roles of anonymous and named
// sessions, isolated paths), its update scripts, and the permissions that a set of roles grants.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.security.common.RoleImpl;
import com.dortaria.diffusion.security.common.SecurityConfigurationImpl;
import com.dortaria.diffusion.standin.SecurityScript.ScriptError;
import com.dortaria.diffusion.standin.SecurityScript.Statement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The security store, kept as the library's {@link SecurityConfigurationImpl} and {@link RoleImpl}
 * values. It starts empty. A script is applied statement by statement to a copy, which replaces
 * the store only if every statement applied. A role is created by the first statement that sets
 * something on it.
 * <p>
 * The permissions of a set of roles are those of the roles and of the roles they include, in
 * turn. The path permissions for a path are those set for the nearest of the path and its parents
 * (not looking above an isolated path) for which any of the roles has permissions set; if there is
 * none, the roles' default path permissions.
 */
final class SecurityStore {

    private SecurityConfigurationImpl configuration = new SecurityConfigurationImpl(
        frozen(Collections.emptySet()),
        frozen(Collections.emptySet()),
        Collections.emptyList(),
        frozen(Collections.emptySet()));

    /**
     * @return the store
     */
    synchronized SecurityConfigurationImpl getConfiguration() {
        return configuration;
    }

    /**
     * Applies a script.
     *
     * @return the errors; if there are any, the store is unchanged
     */
    synchronized List<ErrorReport> update(String script) {
        final SecurityConfigurationImpl[] working = { configuration };
        final List<ErrorReport> errors =
            SecurityScript.apply(script, statement -> working[0] = apply(working[0], statement));
        if (errors.isEmpty()) {
            configuration = working[0];
        }
        return errors;
    }

    private static SecurityConfigurationImpl apply(SecurityConfigurationImpl c, Statement s) throws ScriptError {
        if (s.accept("set", "roles", "for", "anonymous", "sessions")) {
            final Set<String> roles = s.strings();
            s.end();
            return new SecurityConfigurationImpl(
                frozen(roles), c.getRolesForNamedSessions(), c.getRoles(), c.getIsolatedPaths());
        }
        if (s.accept("set", "roles", "for", "named", "sessions")) {
            final Set<String> roles = s.strings();
            s.end();
            return new SecurityConfigurationImpl(
                c.getRolesForAnonymousSessions(), frozen(roles), c.getRoles(), c.getIsolatedPaths());
        }
        if (s.accept("isolate", "path")) {
            final Set<String> paths = new LinkedHashSet<>(c.getIsolatedPaths());
            paths.add(s.string());
            s.end();
            return new SecurityConfigurationImpl(
                c.getRolesForAnonymousSessions(), c.getRolesForNamedSessions(), c.getRoles(), frozen(paths));
        }
        if (s.accept("deisolate", "path")) {
            final Set<String> paths = new LinkedHashSet<>(c.getIsolatedPaths());
            paths.remove(s.string());
            s.end();
            return new SecurityConfigurationImpl(
                c.getRolesForAnonymousSessions(), c.getRolesForNamedSessions(), c.getRoles(), frozen(paths));
        }
        // The locking principal is only recorded here, so a later script from any session can
        // still change a locked role; the server this imitates lets only sessions of the locking
        // principal change it.
        if (s.accept("set", "role")) {
            final String role = s.string();
            s.expect("locked", "by", "principal");
            final String principal = s.string();
            s.end();
            final RoleImpl r = role(c, role);
            return withRole(c, new RoleImpl(
                role,
                r.getGlobalPermissions(),
                r.getDefaultPathPermissions(),
                r.getPathPermissions(),
                r.getIncludedRoles(),
                principal));
        }
        if (s.accept("remove")) {
            final String role = s.string();
            s.expect("permissions", "for", "path");
            final String path = s.string();
            s.end();
            final RoleImpl r = role(c, role);
            if (!r.getPathPermissions().containsKey(path)) {
                return c;
            }
            final Map<String, Set<PathPermission>> paths = new LinkedHashMap<>(r.getPathPermissions());
            paths.remove(path);
            return withRole(c, new RoleImpl(
                role,
                r.getGlobalPermissions(),
                r.getDefaultPathPermissions(),
                paths,
                r.getIncludedRoles(),
                r.getLockingPrincipal().orElse(null)));
        }
        if (s.accept("set")) {
            final String role = s.string();
            final RoleImpl r = role(c, role);
            Set<GlobalPermission> global = r.getGlobalPermissions();
            Set<PathPermission> defaults = r.getDefaultPathPermissions();
            Map<String, Set<PathPermission>> paths = r.getPathPermissions();
            Set<String> includes = r.getIncludedRoles();
            if (s.accept("permissions")) {
                global = Collections.unmodifiableSet(s.permissions(GlobalPermission.class));
            }
            else if (s.accept("default", "path", "permissions")) {
                defaults = Collections.unmodifiableSet(s.permissions(PathPermission.class));
            }
            else if (s.accept("path")) {
                final String path = s.string();
                s.expect("permissions");
                paths = new LinkedHashMap<>(paths);
                paths.put(path, Collections.unmodifiableSet(s.permissions(PathPermission.class)));
            }
            else if (s.accept("includes")) {
                includes = frozen(s.strings());
            }
            else {
                throw s.error("Expected 'permissions', 'default path permissions', 'path' or 'includes'");
            }
            s.end();
            return withRole(c, new RoleImpl(
                role, global, defaults, paths, includes, r.getLockingPrincipal().orElse(null)));
        }
        throw s.error("Unknown statement");
    }

    /**
     * @return the role of that name, or a new role with nothing set
     */
    private static RoleImpl role(SecurityConfigurationImpl c, String name) {
        for (SecurityControl.Role role : c.getRoles()) {
            if (role.getName().equals(name)) {
                return (RoleImpl) role;
            }
        }
        return new RoleImpl(
            name,
            EnumSet.noneOf(GlobalPermission.class),
            EnumSet.noneOf(PathPermission.class),
            Collections.emptyMap(),
            Collections.emptySet(),
            null);
    }

    /**
     * @return the configuration with the role added or replaced (in place)
     */
    private static SecurityConfigurationImpl withRole(SecurityConfigurationImpl c, RoleImpl role) {
        final List<SecurityControl.Role> roles = new ArrayList<>();
        boolean replaced = false;
        for (SecurityControl.Role r : c.getRoles()) {
            final boolean same = r.getName().equals(role.getName());
            roles.add(same ? role : r);
            replaced |= same;
        }
        if (!replaced) {
            roles.add(role);
        }
        return new SecurityConfigurationImpl(
            c.getRolesForAnonymousSessions(), c.getRolesForNamedSessions(), roles, c.getIsolatedPaths());
    }

    private static Set<String> frozen(Set<String> strings) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(strings));
    }

    /**
     * @return the roles given by default to anonymous or to named sessions
     */
    synchronized Set<String> getDefaultRoles(boolean anonymous) {
        return anonymous ?
            configuration.getRolesForAnonymousSessions() :
            configuration.getRolesForNamedSessions();
    }

    /**
     * @return the roles of the store that the given roles name or include, in turn
     */
    private List<SecurityControl.Role> expand(Set<String> roleNames) {
        final Map<String, SecurityControl.Role> byName = new LinkedHashMap<>();
        for (SecurityControl.Role role : getConfiguration().getRoles()) {
            byName.put(role.getName(), role);
        }
        final List<SecurityControl.Role> result = new ArrayList<>();
        final Set<String> seen = new HashSet<>();
        final Deque<String> pending = new ArrayDeque<>(roleNames);
        while (!pending.isEmpty()) {
            final String name = pending.pop();
            final SecurityControl.Role role = byName.get(name);
            if (seen.add(name) && role != null) {
                result.add(role);
                pending.addAll(role.getIncludedRoles());
            }
        }
        return result;
    }

    /**
     * @return the global permissions that the roles grant
     */
    Set<GlobalPermission> getGlobalPermissions(Set<String> roleNames) {
        final Set<GlobalPermission> result = EnumSet.noneOf(GlobalPermission.class);
        for (SecurityControl.Role role : expand(roleNames)) {
            result.addAll(role.getGlobalPermissions());
        }
        return result;
    }

    /**
     * @return the path permissions that the roles grant for a path
     */
    Set<PathPermission> getPathPermissions(Set<String> roleNames, String path) {
        final List<SecurityControl.Role> roles = expand(roleNames);
        final Set<String> isolated = getConfiguration().getIsolatedPaths();
        final Set<PathPermission> result = EnumSet.noneOf(PathPermission.class);
        String p = path;
        while (!p.isEmpty()) {
            boolean found = false;
            for (SecurityControl.Role role : roles) {
                final Set<PathPermission> permissions = role.getPathPermissions().get(p);
                if (permissions != null) {
                    result.addAll(permissions);
                    found = true;
                }
            }
            if (found) {
                return result;
            }
            if (isolated.contains(p)) {
                break;
            }
            final int slash = p.lastIndexOf('/');
            p = slash < 0 ? "" : p.substring(0, slash);
        }
        for (SecurityControl.Role role : roles) {
            result.addAll(role.getDefaultPathPermissions());
        }
        return result;
    }
}
