/*
 * Provides the client feature that reads the server's security configuration and builds text
 * scripts for changing it; updating the store itself is inherited from the superclass, bound here
 * to the update-security service. The read path has three entry points: a future-based method and
 * two callback-based ones, the simpler funnelling into the context version through a shared
 * adapter. Scripts are built by a private mutable builder that appends one command line per call
 * and returns itself for chaining. The builder uses the superclass's static quoting and list
 * helpers, so every role, path and principal is wrapped in single quotes.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.client.types.Permission;
import com.dortaria.diffusion.client.types.TopicPermission;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.java7.Functions;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

/**
 * Implementation of {@link SecurityControl}
 */
@Immutable
public final class SecurityControlImpl extends SecurityStoreFeatureImpl implements SecurityControl {

    /**
     * Adapter for the configuration context callback
     */
    private static final ConfigurationContextCallback<ConfigurationCallback> GET_SECURITY_CALLBACK_ADAPTER =
            new ConfigurationContextCallback<ConfigurationCallback>() {

                // The plain callback is passed as the context, so this one stateless adapter can
                // serve every caller and simply drops the context when forwarding.
                @Override
                public void onReply(
                        ConfigurationCallback callback,
                        SecurityConfiguration configuration) {

                    callback.onReply(configuration);
                }

                @Override
                public void onError(
                        ConfigurationCallback callback,
                        ErrorReason errorReason) {

                    callback.onError(errorReason);
                }
            };

    /**
     * Service channel to send 'get_security' command.
     */
    private final ServiceReference<Void, SecurityConfiguration> getSecurity;

    /**
     * Constructor.
     *
     * @param session         required
     * @param internalSession required
     */
    public SecurityControlImpl(Session session, InternalSession internalSession) {
        // Binding the superclass to UPDATE_SECURITY means every updateStore call on this feature
        // sends its script to the update-security service.
        super(session, internalSession, StandardServices.UPDATE_SECURITY);
        // Obtained once here and reused by all three getSecurity methods.
        getSecurity =
                internalSession.getServiceLocator().obtainService(StandardServices.GET_SECURITY);
    }

    @Override
    public CompletableFuture<SecurityConfiguration> getSecurity() {
        // The request type is Void, so the command carries no payload and null is sent; the reply
        // is passed through Functions.identity() to give a future of the configuration.
        return getSecurity.sendCommand(null).thenApply(Functions.identity());
    }

    @Override
    public void getSecurity(final ConfigurationCallback callback)
            throws SessionClosedException {
        // The callback is checked here so a null fails immediately with this message, before the
        // adapter wraps it as the context.
        getSecurity(Objects.requireNonNull(callback, "callback is null"), GET_SECURITY_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void getSecurity(
            final C context,
            final ConfigurationContextCallback<C> callback) throws SessionClosedException {

        // The callback is checked before sending so a null fails at the call site rather than
        // later on the reply path; the context is not checked and may be null.
        Objects.requireNonNull(callback, "callback is null");

        getSecurity.sendCommand(null, new ReferenceCallback<SecurityConfiguration>() {
            @Override
            public void onResponse(SecurityConfiguration response) {
                callback.onReply(context, response);
            }

            @Override
            public void onFailure(Throwable reason) {
                // Local failures, such as a closed session or a transport error, are converted
                // into an ErrorReason so callers see one error type for both local and server
                // problems.
                callback.onError(context, ErrorReasonException.localExceptionToErrorReason(reason));
            }
        });
    }

    @Override
    public ScriptBuilder scriptBuilder() {
        // Each call returns a fresh empty builder, so scripts from separate calls never share
        // text.
        return new ScriptBuilderImpl();
    }

    /**
     * Implementation of {@link ScriptBuilder}.
     */
    @NotThreadSafe
    private static final class ScriptBuilderImpl implements ScriptBuilder {

        /**
         * Commands are separated by newlines; maybeAppendNewLine adds one before every command
         * except the first.
         */
        private final StringBuilder commands = new StringBuilder("");

        /**
         * Append a newline character if it is required.  A newline is not required if the generated script is empty.
         */
        private void maybeAppendNewLine() {
            // For example, setRolesForAnonymousSessions(["A"]) followed by isolatePath("x") yields
            // "set roles for anonymous sessions ['A']\nisolate path 'x'", with no leading or
            // trailing newline.
            if (commands.length() > 0) {
                commands.append('\n');
            }
        }

        @Override
        public ScriptBuilder setRolesForAnonymousSessions(Set<String> roles) {
            // Arguments are checked before maybeAppendNewLine, so a rejected call leaves the
            // script unchanged; the other command methods keep the same order.
            Set<String> nonNullRoles = Objects.requireNonNull(roles, "roles is null");
            maybeAppendNewLine();
            commands.append("set roles for anonymous sessions ");
            appendSet(commands, nonNullRoles);
            return this;
        }

        @Override
        public ScriptBuilder setRolesForNamedSessions(Set<String> roles) {
            Set<String> nonNullRoles = Objects.requireNonNull(roles, "roles is null");
            maybeAppendNewLine();
            commands.append("set roles for named sessions ");
            appendSet(commands, nonNullRoles);
            return this;
        }

        @Override
        public ScriptBuilder setGlobalPermissions(String role, Set<GlobalPermission> permissions) {
            String nonNullRole = Objects.requireNonNull(role, "role is null");
            Set<GlobalPermission> nonNullPermissions = Objects.requireNonNull(permissions, "permissions is null");
            maybeAppendNewLine();
            // The role is quoted and escaped; the permissions are written unquoted using each
            // permission's own text, inside brackets.
            commands.append("set ").append(quoteAndEscape(nonNullRole)).append(" permissions ");
            appendPermissions(commands, nonNullPermissions);
            return this;
        }

        @Override
        public ScriptBuilder setDefaultPathPermissions(String role, Set<PathPermission> permissions) {
            return internalSetDefaultPathPermissions(role, permissions);
        }

        @Override
        public ScriptBuilder setDefaultTopicPermissions(String role, Set<TopicPermission> permissions) {
            // Path and topic permissions produce the same "default path permissions" command text;
            // only the permission type differs.
            return internalSetDefaultPathPermissions(role, permissions);
        }

        private ScriptBuilder internalSetDefaultPathPermissions(
                String role,
                Set<? extends Permission> permissions) {

            String nonNullRole = Objects.requireNonNull(role, "role is null");
            Set<? extends Permission> nonNullPermissions = Objects.requireNonNull(permissions, "permissions is null");
            maybeAppendNewLine();
            // An empty permission set produces "[]", which is still written as a command.
            commands.append("set ").append(quoteAndEscape(nonNullRole)).append(" default path permissions ");
            appendPermissions(commands, nonNullPermissions);
            return this;
        }

        @Override
        public ScriptBuilder isolatePath(String path) {
            String nonNullPath = Objects.requireNonNull(path, "path is null");
            maybeAppendNewLine();
            // Isolate and deisolate differ only in the keyword; the path is always quoted.
            commands.append("isolate path ").append(quoteAndEscape(nonNullPath));
            return this;
        }

        @Override
        public ScriptBuilder deisolatePath(String path) {
            String nonNullPath = Objects.requireNonNull(path, "path is null");
            maybeAppendNewLine();
            commands.append("deisolate path ").append(quoteAndEscape(nonNullPath));
            return this;
        }

        @Override
        public ScriptBuilder setPathPermissions(String role, String path, Set<PathPermission> permissions) {
            return internalSetPathPermissions(role, path, permissions);
        }

        @Override
        public ScriptBuilder setTopicPermissions(String role, String path, Set<TopicPermission> permissions) {
            // Topic permissions share the path command, so both produce "set 'role' path 'p'
            // permissions [...]".
            return internalSetPathPermissions(role, path, permissions);
        }

        private ScriptBuilder internalSetPathPermissions(
                String role,
                String path,
                Set<? extends Permission> permissions) {

            String nonNullRole = Objects.requireNonNull(role, "role is null");
            String nonNullPath = Objects.requireNonNull(path, "path is null");
            Set<? extends Permission> nonNullPermissions = Objects.requireNonNull(permissions, "permissions is null");
            maybeAppendNewLine();
            commands.append("set ")
                    .append(quoteAndEscape(nonNullRole))
                    .append(" path ")
                    .append(quoteAndEscape(nonNullPath))
                    .append(" permissions ");
            appendPermissions(commands, nonNullPermissions);
            return this;
        }

        @Override
        public ScriptBuilder removePathPermissions(String role, String path) {
            String nonNullRole = Objects.requireNonNull(role, "role is null");
            String nonNullPath = Objects.requireNonNull(path, "path is null");
            maybeAppendNewLine();
            // Produces, for example, "remove 'r' permissions for path 'a/b'".
            commands.append("remove ").append(quoteAndEscape(nonNullRole)).append(" permissions for path ")
                    .append(quoteAndEscape(nonNullPath));
            return this;
        }

        @Override
        public ScriptBuilder removeTopicPermissions(String role, String path) {
            // Topic permission removal writes exactly the same command as path permission removal.
            return removePathPermissions(role, path);
        }

        @Override
        public ScriptBuilder setRoleIncludes(String role, Set<String> includedRoles) {
            String nonNullRole = Objects.requireNonNull(role, "role is null");
            Set<String> nonNullIncludedRoles = Objects.requireNonNull(includedRoles, "includedRoles is null");
            maybeAppendNewLine();
            commands.append("set ").append(quoteAndEscape(nonNullRole)).append(" includes ");
            // Included roles are written as a bracketed, space-separated list of quoted names, in
            // the set's iteration order.
            appendSet(commands, nonNullIncludedRoles);
            return this;
        }

        @Override
        public ScriptBuilder setRoleLockedByPrincipal(String role, String lockingPrincipal) {
            String nonNullRole = Objects.requireNonNull(role, "role is null");
            String nonNullPrincipal = Objects.requireNonNull(lockingPrincipal, "lockingPrincipal is null");
            maybeAppendNewLine();
            // Both the role and the principal are quoted, so either may contain spaces or quote
            // characters.
            commands.append("set role ").append(quoteAndEscape(nonNullRole)).append(" locked by principal ")
                    .append(quoteAndEscape(nonNullPrincipal));
            return this;
        }

        @Override
        public String script() {
            // Returns the text built so far; the builder stays usable, and later calls keep
            // appending to the same script.
            return commands.toString();
        }

        @Override
        public ScriptBuilder append(ScriptBuilder other) {
            // The other builder's script is inserted verbatim, so its own internal newlines
            // separate its commands.
            maybeAppendNewLine();
            commands.append(other.script());
            return this;
        }

        @Override
        public String toString() {
            // Shows the raw script inside brackets, for example "ScriptBuilderImpl [isolate path
            // 'x']".
            return getClass().getSimpleName() + " [" + commands + ']';
        }
    }
}
