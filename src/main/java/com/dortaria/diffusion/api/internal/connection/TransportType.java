package com.dortaria.diffusion.api.internal.connection;

/**
 * Type of transport. Values to indicate the protocol to be used at the client end.
 *
 */
public enum TransportType {
    /**
     * HTTP_LONG_POLL is the value InternalConnectionType uses for HTTP connections.
     */
    WEBSOCKET,
    HTTP_LONG_POLL,
    TCP,
    OTHER
}
