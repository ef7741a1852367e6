package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

/**
 * Interface definition for both a connection and reconnection request.
 */
public interface ConnectOrReconnectRequest {
    /**
     * Get the protocol version
     * @return The protocol version that this request data is expressed in.
     */
    ProtocolVersion getProtocolVersion();

    /**
     * Get the connection type.
     * @return Type of connection to be made.
     */
    InternalConnectionType getConnectionType();

    /**
     * Get the connection capabilities.
     * @return The connection's capabilities
     */
    ConnectionCapabilities getCapabilities();

    /**
     * Replace the protocol version in the request
     *
     * @param requestedVersion  the protocol version
     * @return the new connection request
     */
    ConnectOrReconnectRequest withProtocolVersion(ProtocolVersion requestedVersion);
}
