package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;

import java.nio.ByteBuffer;

/**
 * Represents a factory which is capable of creating network channels based upon
 * server details.
 *
 */
public interface NetworkChannelFactory {

    /**
     * Creates a network channel to the server described by the
     * serverDetails.
     *
     * Client side implementations will create the socket itself and
     * will typically reuse the buffer to perform the SSL handshake before
     * returning the network channel to the caller.
     *
     * This method blocks until the connection has been successfully established
     * or failed.
     *
     * @param serverDetails a <code>ServerDetails</code> value.
     * @param newBuffer - the input buffer to use for the connection.
     * @param networkContext - the NetworkContext for the channel.
     * @return a network channel to the server.
     * @throws ConnectionException if the connection fails.
     */
    NetworkChannel createChannel(
        ServerDetails serverDetails,
        ByteBuffer newBuffer,
        NetworkContext networkContext) throws ConnectionException;
}
