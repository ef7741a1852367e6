package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;

import net.jcip.annotations.Immutable;

/**
 * Outbound connection parameters.
 *
 */
@Immutable
final class OutboundConnectionParameters {
    /**
     * Holds what one outbound connection needs: the target, the reconnect delay, and the handler
     * and callbacks used once connected.
     */
    private final ServerDetails serverDetails;

    private final int reconnectPeriod;

    private final OutboundConnectionMessageHandler messageHandler;

    private final OutboundConnectionCallbacks connectionCallbacks;

    /**
     * Constructor.
     *
     * @param serverDetails      details of the server to connect to
     * @param reconnectPeriod    period between reconnection attempts in milliseconds
     * @param messageHandler     the message handler to use after connection
     * @param connectionCallbacks connection system callbacks
     */
    OutboundConnectionParameters(
        final ServerDetails serverDetails,
        final int reconnectPeriod,
        final OutboundConnectionMessageHandler messageHandler,
        final OutboundConnectionCallbacks connectionCallbacks) {
        this.serverDetails = serverDetails;
        this.reconnectPeriod = reconnectPeriod;
        this.messageHandler = messageHandler;
        this.connectionCallbacks = connectionCallbacks;
    }

    /**
     * @return input buffer size
     */
    public int getInputBufferSize() {
        // Host, port and buffer size are read from serverDetails on each call rather than copied
        // here.
        return serverDetails.getInputBufferSize();
    }

    /**
     * @return host name of the server to connect to
     */
    public String getServerHost() {
        return serverDetails.getHost();
    }

    /**
     * @return port number of the server to connect to
     */
    public int getServerPort() {
        return serverDetails.getPort();
    }

    /**
     * @return message handler to use after connection
     */
    public OutboundConnectionMessageHandler getMessageHandler() {
        return messageHandler;
    }

    /**
     * @return connection system callbacks
     */
    public OutboundConnectionCallbacks getConnectionCallbacks() {
        return connectionCallbacks;
    }

    /**
     * @return period between reconnection attempts in milliseconds
     */
    public int getReconnectPeriod() {
        return reconnectPeriod;
    }

    @Override
    public String toString() {
        final StringBuilder uri = new StringBuilder();
        switch (serverDetails.getTransport()) {
            case HTTP_POLLING:
                uri.append("xhr");
                break;
            case WEBSOCKET:
                uri.append("ws");
                break;
            default:
                uri.append("deprecated");
                break;
        }

        // The 's' is appended after the scheme, so it also applies to the "deprecated" label.
        if (serverDetails.isSecureConnection()) {
            uri.append('s');
        }

        uri.append("://")
            .append(getServerHost())
            .append(':')
            .append(getServerPort());
        return uri.toString();
    }
}
