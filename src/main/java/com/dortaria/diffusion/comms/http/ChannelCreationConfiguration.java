/*
 * Holds the five collaborators needed to create a network channel and start reading from it,
 * unchanged after construction. MultiplexerChannelCreator passes the factory, server details and
 * network context to NetworkChannelCreator. It then uses the execution pool, the initial handler,
 * the context's selector and the server details' input buffer size to register the new channel for
 * its first read.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.NetworkChannelFactory;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

/**
 * Stores all the items needed to create a new NetworkChannel
 *
 */
public class ChannelCreationConfiguration {

    private final NetworkChannelFactory networkChannelFactory;
    private final ServerDetails serverDetails;
    private final NetworkContext networkContext;
    private final ExecutionPool executionPool;
    private final ReadChannelHandler initialHandler;

    /**
     * Constructor
     */
    ChannelCreationConfiguration(NetworkChannelFactory networkChannelFactory, ServerDetails serverDetails,
        NetworkContext networkContext, ExecutionPool executionPool, ReadChannelHandler initialHandler) {
        // The constructor is package-private, so instances are built only inside this package.
        // Arguments are stored as given, with no null checks.
        super();
        this.executionPool = executionPool;
        this.initialHandler = initialHandler;
        this.networkChannelFactory = networkChannelFactory;
        this.serverDetails = serverDetails;
        this.networkContext = networkContext;
    }

    public NetworkChannelFactory getNetworkChannelFactory() {
        return networkChannelFactory;
    }

    public ServerDetails getServerDetails() {
        return serverDetails;
    }

    public NetworkContext getNetworkContext() {
        return networkContext;
    }

    public ExecutionPool getExecutionPool() {
        return executionPool;
    }

    public ReadChannelHandler getInitialHandler() {
        return initialHandler;
    }
}
