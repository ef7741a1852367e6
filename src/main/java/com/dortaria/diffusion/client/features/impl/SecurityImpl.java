/*
 * Changes the session's principal and queries global and path permissions, each through a service
 * reference obtained from the service locator at construction. A successful principal change is
 * also recorded on the internal session, in both the future-based and the callback-based calls,
 * before the caller hears of it. The plain-callback call reuses the context-callback path by
 * passing the callback as its own context to one shared stateless adapter. Both change calls build
 * their request through one helper that rejects a null principal or null credentials.
 */
package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.features.Security;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.client.types.TopicPermission;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.commands.security.ListGlobalPermissionsResult;
import com.dortaria.diffusion.command.commands.security.ListPathPermissionsResult;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.security.common.RoleImpl;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Security top level feature.
 */
@Immutable
public final class SecurityImpl extends AbstractFeature implements Security {

    /**
     * Adapts between context-less and context-bearing callbacks.
     */
    private static final ChangePrincipalContextCallback<ChangePrincipalCallback>
        CHANGE_PRINCIPAL_CONTEXT_CALLBACK_ADAPTER = new ChangePrincipalContextCallbackAdapter();

    /**
     * Replies true when the server accepted the new principal and credentials.
     */
    private final ServiceReference<ChangePrincipalRequest, Boolean> changePrincipalService;
    private final ServiceReference<Void, ListGlobalPermissionsResult> listGlobalPermissionsService;
    private final ServiceReference<String, ListPathPermissionsResult> listPathPermissionsService;


    /**
     * Constructor.
     *
     * @param session the owning session
     * @param intSession the internal session
     */
    public SecurityImpl(Session session, InternalSession intSession) {
        super(session, intSession);
        ServiceLocator serviceLocator = intSession.getServiceLocator();
        this.changePrincipalService = serviceLocator.obtainService(StandardServices.CHANGE_PRINCIPAL);
        this.listGlobalPermissionsService = serviceLocator.obtainService(StandardServices.LIST_GLOBAL_PERMISSIONS);
        this.listPathPermissionsService = serviceLocator.obtainService(StandardServices.LIST_PATH_PERMISSIONS);
    }


    @Override
    public CompletableFuture<Boolean> changePrincipal(String principal, Credentials credentials) {
        // A false reply leaves the stored principal unchanged and becomes the future's value; only
        // a true reply updates the internal session, and it does so before the future completes,
        // so code chained on the future already sees the new principal.
        return changePrincipalService.sendCommand(newRequest(principal, credentials)).thenApply(success -> {
            if (success) {
                internalSession().setPrincipal(principal);
            }
            return success;
        });
    }


    @Override
    public void changePrincipal(String principal, Credentials credentials, ChangePrincipalCallback callback) {
        changePrincipal(principal,
            credentials,
            Objects.requireNonNull(callback, "callback is null"),
            CHANGE_PRINCIPAL_CONTEXT_CALLBACK_ADAPTER);
    }


    @Override
    public <C> void changePrincipal(String principal, Credentials credentials, C context, ChangePrincipalContextCallback<C> callback) {
        Objects.requireNonNull(callback, "callback is null");
        changePrincipalService.sendCommand(newRequest(principal, credentials), new ReferenceCallback<Boolean>() {

            @Override
            public void onResponse(Boolean response) {
                // A false reply means the server rejected the credentials and is reported as an
                // authentication failure, while a failed send is reported as a discard; the
                // principal is stored before onPrincipalChanged so the callback already sees it.
                if (response) {
                    internalSession().setPrincipal(principal);
                    callback.onPrincipalChanged(context);
                } else {
                    callback.onAuthenticationFailure(context);
                }
            }


            @Override
            public void onFailure(Throwable reason) {
                callback.onDiscard(context);
            }
        });
    }


    @Override
    public CompletableFuture<Set<GlobalPermission>> getGlobalPermissions(){
        // The list service takes no request body, so null is sent as its Void argument.
        return listGlobalPermissionsService.sendCommand(null).thenApply(ListGlobalPermissionsResult::getPermissions);
    }


    @Override
    public CompletableFuture<Set<TopicPermission>> getPathPermissions(String path){
        // Fetches the path permissions and converts that set into TopicPermission values with
        // RoleImpl.toTopicPermissions.
        return getPermissionsForPath(path).thenApply(RoleImpl::toTopicPermissions);
    }


    @Override
    public CompletableFuture<Set<PathPermission>> getPermissionsForPath(String path){
        return listPathPermissionsService.sendCommand(Objects.requireNonNull(path, "path is null"))
                .thenApply(ListPathPermissionsResult::getPermissions);
    }


    /**
     * Builds the request and rejects a null principal or null credentials with
     * NullPointerException, which changePrincipal throws at once rather than reporting through the
     * future or the callback.
     */
    private static ChangePrincipalRequest newRequest(String principal, Credentials credentials) {
        return new ChangePrincipalRequest(
            Objects.requireNonNull(principal, "principal is null"),
            Objects.requireNonNull(credentials, "credentials is null"));
    }

    /**
     * Provides a default {@link ChangePrincipalContextCallback} to be supplied to the non-context version of the
     * client's {@code changePrincipal(...)}.
     */
    private static class ChangePrincipalContextCallbackAdapter
        implements ChangePrincipalContextCallback<ChangePrincipalCallback> {

        /**
         * The context is the caller's own ChangePrincipalCallback, so each of the three events is
         * forwarded to its no-argument form.
         */
        @Override
        public void onDiscard(ChangePrincipalCallback callback) {
            callback.onDiscard();
        }


        @Override
        public void onPrincipalChanged(ChangePrincipalCallback callback) {
            callback.onPrincipalChanged();
        }


        @Override
        public void onAuthenticationFailure(ChangePrincipalCallback callback) {
            callback.onAuthenticationFailure();
        }
    }
}
