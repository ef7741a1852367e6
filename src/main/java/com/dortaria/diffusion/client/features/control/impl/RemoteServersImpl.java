/*
 * Creates, lists, removes and checks remote server definitions by sending commands through four
 * service references that the constructor obtains once from the session's service locator.
 * Creation checks its arguments locally, sends a definition built from the trimmed name and URL,
 * and turns an unsuccessful result into a failed future carrying the result's errors. Listing maps
 * the reply to its server list, and remove and check pass the reply through unchanged.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.servers.CreateRemoteServerResult;
import com.dortaria.diffusion.servers.ListRemoteServersResult;
import com.dortaria.diffusion.servers.RemoteServerDefinition;
import com.dortaria.diffusion.servers.RemoteServerDefinitionImpl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link RemoteServers}.
 */
@Immutable
public final class RemoteServersImpl extends AbstractFeature implements RemoteServers {

    /**
     * The create service takes a full definition and answers with a result that is either a server
     * or a set of errors.
     */
    private final ServiceReference<RemoteServerDefinition, CreateRemoteServerResult> createRemoteServerService;

    private final ServiceReference<String, Void> removeRemoteServerService;

    /**
     * The request type is Void, so listing sends no request body.
     */
    private final ServiceReference<Void, ListRemoteServersResult> listRemoteServersService;

    private final ServiceReference<String, CheckRemoteServerResult> checkRemoteServerService;

    /**
     * All four references are obtained here, so later calls only send commands.
     */
    public RemoteServersImpl(Session session, InternalSession internalSession) {
        super(session, internalSession);

        final ServiceLocator services = internalSession.getServiceLocator();
        this.createRemoteServerService = services.obtainService(StandardServices.CREATE_REMOTE_SERVER);
        this.removeRemoteServerService = services.obtainService(StandardServices.REMOVE_REMOTE_SERVER);
        this.listRemoteServersService = services.obtainService(StandardServices.LIST_REMOTE_SERVERS);
        this.checkRemoteServerService = services.obtainService(StandardServices.CHECK_REMOTE_SERVER);
    }

    @Override
    public CompletableFuture<RemoteServer> createRemoteServer(
        String name,
        String url,
        String principal,
        Credentials credentials,
        Map<RemoteServer.ConnectionOption, String> connectionOptions) {

        // The name is trimmed before the emptiness check, and the trimmed value is what gets sent.
        // For example, "  edge  " becomes "edge", while "   " throws IllegalArgumentException
        // synchronously.
        final String trimmedName = Objects.requireNonNull(name, "name is null").trim();
        if (trimmedName.length() == 0) {
            throw new IllegalArgumentException("Non whitespace name must be supplied");
        }

        // The URL is trimmed and checked exactly as the name is.
        final String trimmedUrl = Objects.requireNonNull(url, "url is null").trim();
        if (trimmedUrl.length() == 0) {
            throw new IllegalArgumentException("Non whitespace url must be supplied");
        }

        // Principal, credentials and connection options are only null-checked. All checks run
        // before the command is sent, so bad arguments throw from this method rather than failing
        // the future.
        return this.createRemoteServerService.sendCommand(
                new RemoteServerDefinitionImpl(
                    trimmedName,
                    trimmedUrl,
                    Objects.requireNonNull(principal, "principal is null"),
                    Objects.requireNonNull(credentials, "credentials is null"),
                    Objects.requireNonNull(connectionOptions, "connectionOptions is null")
                )
            )
            .thenCompose(result -> {
                // thenCompose lets a failed result become an exceptionally completed future
                // holding a RemoteServerOptionsException with the result's errors. A successful
                // result completes with the created server.
                if (result.isSuccess()) {
                    return CompletableFuture.completedFuture(result.getRemoteServer());
                } else {
                    final CompletableFuture<RemoteServer> future = new CompletableFuture<>();
                    future.completeExceptionally(
                        new RemoteServerOptionsException(
                            "Failed to create remote server'" + name +  "'",
                            result.getErrors()));
                    return future;
                }
            })
            ;
    }

    @Override
    public CompletableFuture<List<RemoteServer>> listRemoteServers() {
        // null is sent because the request type is Void, and the reply is mapped to its server
        // list.
        return this.listRemoteServersService.sendCommand(null).thenApply(ListRemoteServersResult::getServers);
    }

    @Override
    public CompletableFuture<Void> removeRemoteServer(String name) {
        // Unlike creation, the name is only null-checked here and is neither trimmed nor checked
        // for blankness.
        return this.removeRemoteServerService
            .sendCommand(Objects.requireNonNull(name, "name is null"))
            .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<CheckRemoteServerResult> checkRemoteServer(String name) {
        // The name is only null-checked, and the server's check result is returned unchanged.
        return this.checkRemoteServerService
            .sendCommand(Objects.requireNonNull(name, "name is null"))
            .thenApply(Functions.identity());
    }

}
