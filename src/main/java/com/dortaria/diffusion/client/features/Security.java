package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.client.types.TopicPermission;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Security-related feature.
 * <P>
 * Provides methods for switching a session to a new principal and for
 * querying the permissions of the current session.
 *
 */
public interface Security extends Feature {
    /**
     * Change to a new principal.
     *
     * @param principal The principal to transition to.
     * @param credentials Credentials proving the applicants identity.
     *
     * @return A future that completes with the result of the change
     */
    CompletableFuture<Boolean> changePrincipal(String principal, Credentials credentials);

    /**
     * Change to a new principal.
     *
     * @param principal The principal to transition to.
     * @param credentials Credentials proving the applicants identity.
     * @param callback A callback to handle the response to the change
     *
     */
    void changePrincipal(String principal, Credentials credentials, ChangePrincipalCallback callback);

    /**
     * Change to a new principal.
     *
     * @param principal The principal to transition to.
     * @param credentials Credentials proving the applicants identity.
     * @param context The context passed to the callback
     * @param callback A callback to handle the response to the change
     * @param <C> The context type to provide for the callback
     *
     */
    <C> void changePrincipal(
        String principal,
        Credentials credentials,
        C context,
        ChangePrincipalContextCallback<C> callback);

    /**
     * Get all the global permissions that apply to the current session.
     *
     * @return A future of a set of permissions.
     */
    CompletableFuture<Set<GlobalPermission>> getGlobalPermissions();

    /**
     * Get all the topic permissions that apply to a given topic path for the
     * current session.
     *
     * @param path The path to test the permissions against
     *
     * @return A future of a set of permissions that apply to the topic path
     *
     * @deprecated Use instead
     *             {@link #getPermissionsForPath(String)}
     *
     */
    @Deprecated
    CompletableFuture<Set<TopicPermission>> getPathPermissions(String path);

    /**
     * Get all the permissions that apply to a given path for the current
     * session.
     *
     * @param path The path to test the permissions against
     *
     * @return A future of a set of permissions that apply to the path
     *
     */
    CompletableFuture<Set<PathPermission>> getPermissionsForPath(String path);

    /**
     * Callback for a change of principal.
     *
     */
    interface ChangePrincipalCallback extends Callback {
        /**
         * Called when the principal was changed.
         */
        void onPrincipalChanged();

        /**
         * Called when authentication of the new principal failed.
         */
        void onAuthenticationFailure();

        /**
         * Default {@link ChangePrincipalCallback} handling.
         *
         */
        class Default extends Callback.Default implements ChangePrincipalCallback {
            /**
             * The logger is named after this nested class, so principal change logging can be
             * tuned on its own.
             */
            private static final Logger LOG = LoggerFactory.getLogger(ChangePrincipalCallback.Default.class);

            @Override
            public void onPrincipalChanged() {
                // Success logs only at debug. Override this to react once the session runs as the
                // new principal.
                LOG.debug("{} - Principal changed", this);
            }

            @Override
            public void onAuthenticationFailure() {
                // A failed change logs at warn because it is a rejected authentication. The
                // callback's toString identifies the instance in the log.
                LOG.warn("{} - Principal authentication failed", this);
            }
        }
    }

    /**
     * Callback for a change of principal, with a context.
     *
     */
    interface ChangePrincipalContextCallback<C> extends ContextCallback<C> {
        /**
         * Called when the principal was changed.
         *
         * @param context Application defined context
         */
        void onPrincipalChanged(C context);

        /**
         * Called when authentication of the new principal failed.
         *
         * @param context Application defined context
         */
        void onAuthenticationFailure(C context);

        /**
         * Default {@link ChangePrincipalContextCallback} handling.
         *
         * @param <C> The type to provide a context for the callback
         */
        class Default<C> extends ContextCallback.Default<C> implements ChangePrincipalContextCallback<C> {
            /**
             * The logger is named after this nested class, so its level can be set apart from the
             * non-context callback.
             */
            private static final Logger LOG = LoggerFactory.getLogger(ChangePrincipalContextCallback.Default.class);

            @Override
            public void onPrincipalChanged(C context) {
                // The context's toString appears in the log, so a context with an expensive or
                // sensitive toString shows up here.
                LOG.debug("{} - Principal changed, context={}", this, context);
            }

            @Override
            public void onAuthenticationFailure(C context) {
                // Logs the failure at warn with the context, but takes no further action. Override
                // this to retry or report.
                LOG.warn("{} - Principal authentication failed, context={}", this, context);
            }
        }
    }
}
