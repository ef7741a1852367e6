/*
 * Implements gateway control by sending commands to the server through four service references,
 * all obtained once when the feature is created. Status and configuration queries are wrapped in
 * one client-request command that carries the target session id and a request constant. Client
 * registration, removal and listing each use their own service. Every method returns the command's
 * future, with the reply converted to the public type.
 */
package com.dortaria.diffusion.gateway.control;

import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * An implementation of {@link GatewayControl}.
 *
 */
@Immutable
public final class GatewayControlImpl extends AbstractFeature implements GatewayControl {

    /**
     * The service sender.
     */
    private final ServiceReference<GatewayClientRequest, GatewayResponse> theRequestService;

    /**
     * The service sender.
     */
    private final ServiceReference<GatewayClientKey, Void> theRegisterClientService;

    /**
     * The service sender.
     */
    private final ServiceReference<GatewayClientKey, Void> theRemoveClientService;

    /**
     * The service sender.
     */
    private final ServiceReference<Void, GatewayClientList> theGetClientsService;


    /**
     * Create an {@link GatewayControlImpl} instance.
     *
     * @param session The {@link Session} to use
     * @param internalSession The {@link InternalSession} to use
     */
    public GatewayControlImpl(Session session, InternalSession internalSession) {
        super(session, internalSession);

        // All four references come from the session's locator at construction. The methods only
        // ever send through them and never look them up again.
        final ServiceLocator serviceLocator = internalSession.getServiceLocator();

        theRequestService = serviceLocator.obtainService(StandardServices.GATEWAY_CLIENT_REQUEST);
        theRegisterClientService = serviceLocator.obtainService(StandardServices.REGISTER_GATEWAY_CLIENT);
        theGetClientsService = serviceLocator.obtainService(StandardServices.GET_GATEWAY_CLIENTS);
        theRemoveClientService = serviceLocator.obtainService(StandardServices.REMOVE_GATEWAY_CLIENT);
    }


    @Override
    public CompletableFuture<ClientConfiguration> getConfiguration(SessionId sessionId) {
        // The cast runs before the null check. A null id passes the cast and is caught by
        // requireNonNull. A SessionId that is not an InternalSessionId throws ClassCastException
        // to the caller, before any command is sent.
        final GatewayClientRequest request = new GatewayClientRequest(
                Objects.requireNonNull((InternalSessionId)sessionId, "sessionId is null"),
                GatewayRequest.GET_CONFIGURATION_REQUEST);

        // The response object itself is used as the ClientConfiguration. If it does not implement
        // that interface, the cast fails inside thenApply and the returned future completes
        // exceptionally instead of throwing here.
        return theRequestService.sendCommand(request).thenApply(response -> (ClientConfiguration)response);
    }


    @Override
    public CompletableFuture<ClientStatus> getStatus(SessionId sessionId) {
        // The same command type as getConfiguration. Only the request constant differs, and it
        // decides which handler the gateway side runs.
        final GatewayClientRequest request = new GatewayClientRequest(
                Objects.requireNonNull((InternalSessionId)sessionId, "sessionId is null"),
                GatewayRequest.GET_STATUS_REQUEST);

        // The reply is cast to ClientStatus. A mismatched reply completes the future exceptionally
        // rather than throwing to the caller.
        return theRequestService.sendCommand(request).thenApply(response -> (ClientStatus)response);
    }


    @Override
    public CompletableFuture<List<ClientKey>> getClients() {
        // The service's request type is Void, so null is the only request value to send. The
        // client list is wrapped in an unmodifiable view, which is why the interface warns callers
        // not to modify the returned list.
        return theGetClientsService
                .sendCommand(null)
                .thenApply(list -> Collections.unmodifiableList(list.getClients()));
    }


    @Override
    public CompletableFuture<?> registerClient(String type, String id) {
        // Both parts of the key are checked before the command is built, so a null type or id
        // throws at once and nothing is sent. The identity step only passes the Void result
        // through.
        return theRegisterClientService
                .sendCommand(new GatewayClientKey(
                        Objects.requireNonNull(type, "type is null"),
                        Objects.requireNonNull(id, "id is null")))
                .thenApply(Functions.<Void>identity());
    }


    @Override
    public CompletableFuture<?> removeClient(String type, String id) {
        // Follows the same pattern as registerClient but uses the removal service. The same key
        // given to both calls addresses the same client.
        return theRemoveClientService
                .sendCommand(new GatewayClientKey(
                        Objects.requireNonNull(type, "type is null"),
                        Objects.requireNonNull(id, "id is null")))
                .thenApply(Functions.<Void>identity());
    }
}
