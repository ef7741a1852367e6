package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.callbacks.Callback;
import com.dortaria.diffusion.client.callbacks.ContextCallback;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.client.types.TopicPermission;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Feature that allows the security store (roles and permissions) at the
 * server to be read and updated.
 */
public interface SecurityControl extends SecurityStoreFeature {

    /**
     * Get the security configuration.
     *
     * @return a future that completes with the configuration
     */
    CompletableFuture<SecurityConfiguration> getSecurity();

    /**
     * Get the security configuration.
     *
     * @param callback the callback to notify with the configuration
     * @throws SessionClosedException if the session is closed
     */
    void getSecurity(ConfigurationCallback callback) throws SessionClosedException;

    /**
     * Get the security configuration, with a context.
     *
     * @param context the context passed to the callback
     * @param callback the callback to notify with the configuration
     * @param <C> the context type
     * @throws SessionClosedException if the session is closed
     */
    <C> void getSecurity(C context, ConfigurationContextCallback<C> callback) throws SessionClosedException;

    /**
     * @return a new, empty builder of security store scripts
     */
    ScriptBuilder scriptBuilder();

    /**
     * The security configuration.
     */
    interface SecurityConfiguration {

        /**
         * @return the roles assigned to anonymous sessions
         */
        Set<String> getRolesForAnonymousSessions();

        /**
         * @return the roles assigned to named sessions
         */
        Set<String> getRolesForNamedSessions();

        /**
         * @return the roles that are defined
         */
        Collection<Role> getRoles();

        /**
         * @return the isolated paths
         */
        Set<String> getIsolatedPaths();
    }

    /**
     * A role and the permissions it grants.
     */
    interface Role {

        /**
         * @return the role name
         */
        String getName();

        /**
         * @return the global permissions of the role
         */
        Set<GlobalPermission> getGlobalPermissions();

        /**
         * @return the path permissions of the role for paths that have no
         *         permissions of their own
         */
        Set<PathPermission> getDefaultPathPermissions();

        /**
         * @return the path permissions of the role, by path
         */
        Map<String, Set<PathPermission>> getPathPermissions();

        /**
         * @return the roles included in this role
         */
        Set<String> getIncludedRoles();

        /**
         * @return the principal that locks the role, if any
         */
        Optional<String> getLockingPrincipal();
    }

    /**
     * Callback for a request for the security configuration.
     */
    interface ConfigurationCallback extends Callback {

        /**
         * Called with the configuration.
         *
         * @param configuration the configuration
         */
        void onReply(SecurityConfiguration configuration);
    }

    /**
     * Callback for a request for the security configuration, with a context.
     *
     * @param <C> the context type
     */
    interface ConfigurationContextCallback<C> extends ContextCallback<C> {

        /**
         * Called with the configuration.
         *
         * @param context the context
         * @param configuration the configuration
         */
        void onReply(C context, SecurityConfiguration configuration);
    }

    /**
     * Builder of scripts that update the security store. Each method
     * appends a command and returns the builder.
     */
    interface ScriptBuilder {

        /**
         * @param roles the roles for anonymous sessions
         * @return this builder
         */
        ScriptBuilder setRolesForAnonymousSessions(Set<String> roles);

        /**
         * @param roles the roles for named sessions
         * @return this builder
         */
        ScriptBuilder setRolesForNamedSessions(Set<String> roles);

        /**
         * @param role the role
         * @param permissions the global permissions of the role
         * @return this builder
         */
        ScriptBuilder setGlobalPermissions(String role, Set<GlobalPermission> permissions);

        /**
         * @param role the role
         * @param permissions the default path permissions of the role
         * @return this builder
         */
        ScriptBuilder setDefaultPathPermissions(String role, Set<PathPermission> permissions);

        /**
         * @param role the role
         * @param permissions the default topic permissions of the role
         * @return this builder
         * @deprecated use {@link #setDefaultPathPermissions(String, Set)}
         */
        @Deprecated
        ScriptBuilder setDefaultTopicPermissions(String role, Set<TopicPermission> permissions);

        /**
         * @param path the path to isolate
         * @return this builder
         */
        ScriptBuilder isolatePath(String path);

        /**
         * @param path the path to stop isolating
         * @return this builder
         */
        ScriptBuilder deisolatePath(String path);

        /**
         * @param role the role
         * @param path the path
         * @param permissions the permissions of the role for the path
         * @return this builder
         */
        ScriptBuilder setPathPermissions(String role, String path, Set<PathPermission> permissions);

        /**
         * @param role the role
         * @param path the path
         * @param permissions the topic permissions of the role for the path
         * @return this builder
         * @deprecated use {@link #setPathPermissions(String, String, Set)}
         */
        @Deprecated
        ScriptBuilder setTopicPermissions(String role, String path, Set<TopicPermission> permissions);

        /**
         * @param role the role
         * @param path the path
         * @return this builder
         */
        ScriptBuilder removePathPermissions(String role, String path);

        /**
         * @param role the role
         * @param path the path
         * @return this builder
         * @deprecated use {@link #removePathPermissions(String, String)}
         */
        @Deprecated
        ScriptBuilder removeTopicPermissions(String role, String path);

        /**
         * @param role the role
         * @param includedRoles the roles included in the role
         * @return this builder
         */
        ScriptBuilder setRoleIncludes(String role, Set<String> includedRoles);

        /**
         * @param role the role
         * @param lockingPrincipal the principal that locks the role
         * @return this builder
         */
        ScriptBuilder setRoleLockedByPrincipal(String role, String lockingPrincipal);

        /**
         * @return the script
         */
        String script();

        /**
         * @param other a builder whose script is appended to this one
         * @return this builder
         */
        ScriptBuilder append(ScriptBuilder other);
    }
}
