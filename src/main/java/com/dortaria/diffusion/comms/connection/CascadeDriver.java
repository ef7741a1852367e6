package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.io.nio.NetworkContext;

import java.io.IOException;
import java.util.List;

/**
 * An interface that caters for cascading connections to an ordered list of hosts.
 *
 */
public interface CascadeDriver {

    /**
     * Attempt to connect, cascading through the host list supplied to find one that works.
     *
     * @param hosts ordered list of hosts to try
     * @param networkContext network context
     * @param request request to send
     * @param cascadeEventListener cascade event listener
     * @param maximumMessageSize the maximum message size
     *
     * @return the connection, and the details of the host it connected to
     *
     * @throws IOException If an exception occurs reading from or writing to the channel
     */
    CascadeResult connect(
        List<? extends ServerDetails> hosts,
        NetworkContext networkContext,
        ConnectionRequest request,
        CascadeEventListener cascadeEventListener,
        int maximumMessageSize) throws IOException;

    /**
     * Attempt to reconnect, cascading through the host list supplied to find one that works.
     *
     * @param hosts ordered list of hosts to try
     * @param networkContext network context
     * @param request request to send
     * @param cascadeEventListener cascade event listener
     * @param maximumMessageSize the maximum message size
     *
     * @return the connection, and the details of the host it connected to
     *
     * @throws IOException If an exception occurs reading from or writing to the channel
     */
    CascadeResult reconnect(
        List<? extends ServerDetails> hosts,
        NetworkContext networkContext,
        ReconnectionRequest request,
        CascadeEventListener cascadeEventListener,
        int maximumMessageSize) throws IOException;

}
