// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: security: change of principal, a session's global and path permissions, reading and
// updating the security store and the system authentication store.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.commands.security.ChangePrincipalRequest;
import com.dortaria.diffusion.command.commands.security.ListGlobalPermissionsResult;
import com.dortaria.diffusion.command.commands.security.ListPathPermissionsResult;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Security.
 * <p>
 * CHANGE_PRINCIPAL authenticates the new principal as a connection is (the server's authenticators
 * in turn, then the system authentication store, see {@link StandInServer#authenticator}); only if
 * it is allowed does the session take the principal, with the properties and roles that the
 * authentication gave it. It runs on a thread of its own, as authenticators may wait for sessions.
 * <p>
 * A session's roles are its {@code $Roles} property (see {@link ClientControlService#roles}): those
 * its authentication gave it, with the security store's default roles for anonymous or named
 * sessions added. LIST_GLOBAL_PERMISSIONS and LIST_PATH_PERMISSIONS answer with the permissions of
 * those roles in the {@link SecurityStore}.
 * <p>
 * GET_SECURITY and UPDATE_SECURITY read and update the {@link SecurityStore};
 * GET_SYSTEM_AUTHENTICATION and UPDATE_SYSTEM_AUTHENTICATION the {@link SystemAuthenticationStore}.
 * An update script with errors is answered with their reports and changes nothing. The stores do
 * not restrict what sessions may do.
 */
public final class SecurityService implements FeatureGroup {

    private final SecurityStore securityStore = new SecurityStore();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        final Thread thread = new Thread(r, "stand-in-security");
        thread.setDaemon(true);
        return thread;
    });
    private SystemAuthenticationStore systemAuthenticationStore;
    private StandInServer server;

    @Override
    public void register(StandInServer standInServer, Dispatcher dispatcher) {
        server = standInServer;
        systemAuthenticationStore = new SystemAuthenticationStore(server.getPrincipals());
        dispatcher.register(StandardServices.CHANGE_PRINCIPAL, (session, request, callback) ->
            executor.execute(() -> {
                try {
                    callback.respond(changePrincipal(session, request));
                }
                catch (RuntimeException e) {
                    callback.fail(ErrorReason.COMMUNICATION_FAILURE, e.toString());
                }
            }));
        dispatcher.register(StandardServices.LIST_GLOBAL_PERMISSIONS, (session, request, callback) ->
            callback.respond(new ListGlobalPermissionsResult(
                securityStore.getGlobalPermissions(ClientControlService.roles(session)))));
        dispatcher.register(StandardServices.LIST_PATH_PERMISSIONS, (session, path, callback) ->
            callback.respond(new ListPathPermissionsResult(
                securityStore.getPathPermissions(ClientControlService.roles(session), path))));
        dispatcher.register(StandardServices.GET_SECURITY, (session, request, callback) ->
            callback.respond(securityStore.getConfiguration()));
        // Any session may update the security store here, since nothing checks its permissions
        // first; the server this imitates refuses an update from a session whose roles lack the
        // global permission to modify security.
        dispatcher.register(StandardServices.UPDATE_SECURITY, (session, script, callback) ->
            callback.respond(new ErrorReportList(securityStore.update(script.getScript()))));
        dispatcher.register(StandardServices.GET_SYSTEM_AUTHENTICATION, (session, request, callback) ->
            callback.respond(systemAuthenticationStore.getConfiguration()));
        dispatcher.register(StandardServices.UPDATE_SYSTEM_AUTHENTICATION, (session, script, callback) ->
            callback.respond(new ErrorReportList(systemAuthenticationStore.update(script.getScript()))));
    }

    @Override
    public void sessionOpened(StandInSession session) {
        addDefaultRoles(session);
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }

    /**
     * Decides on a principal with the system authentication store. The server asks this after its
     * authenticators have abstained.
     *
     * @param principal the principal ("" for anonymous)
     * @param credentials the credentials
     * @param proposed the properties the client proposed
     * @param sessionProperties the session's properties, to which the store adds what it gives
     * @return whether the principal is allowed
     */
    boolean authenticate(
        String principal,
        Credentials credentials,
        Map<String, String> proposed,
        Map<String, String> sessionProperties) {

        return systemAuthenticationStore.authenticate(principal, credentials, proposed, sessionProperties);
    }

    private boolean changePrincipal(StandInSession session, ChangePrincipalRequest request) {
        final Map<String, String> properties = server.authenticate(
            request.getPrincipal(),
            request.getCredentials(),
            Collections.emptyMap(),
            new HashMap<>(session.getProperties()));
        if (properties == null) {
            return false;
        }
        final Map<String, String> before = new HashMap<>(session.getProperties());
        session.getProperties().putAll(properties);
        session.setPrincipal(request.getPrincipal());
        addDefaultRoles(session);
        server.feature(ClientControlService.class).propertiesChanged(session, before);
        return true;
    }

    private void addDefaultRoles(StandInSession session) {
        final Set<String> roles = new HashSet<>(ClientControlService.roles(session));
        roles.addAll(securityStore.getDefaultRoles(session.getPrincipal().isEmpty()));
        session.getProperties().put(Session.ROLES, PropertyUtils.setToString(roles));
    }
}
