package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.nio.NetworkChannel;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Outbound handshake.
 *
 */
public interface OutboundHandshake {

    /**
     * Do the handshake with a peer using a new session.
     *
     * @param networkChannel abstraction of the network channel
     * @param connectionRequest the connection request
     * @param byteBuffer buffer for network I/O
     *
     * @return connection response, includes session ID and protocol version
     *
     * @throws IOException if a write or read timed out
     */
    ConnectionResponse connect(
        NetworkChannel networkChannel,
        ConnectionRequest connectionRequest,
        ByteBuffer byteBuffer) throws IOException;

    /**
     * Do the handshake with a peer using a existing session.
     *
     * @param networkChannel abstraction of the network channel
     * @param connectionRequest the re-connection request
     * @param byteBuffer buffer for network I/O
     *
     * @return connection response, includes session ID and protocol version
     *
     * @throws IOException if a write or read timed out
     */
    ConnectionResponse reconnect(
        NetworkChannel networkChannel,
        ReconnectionRequest connectionRequest,
        ByteBuffer byteBuffer) throws IOException;

}
