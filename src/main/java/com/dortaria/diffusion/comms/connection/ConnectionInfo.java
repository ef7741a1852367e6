package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;

import net.jcip.annotations.Immutable;

/**
 * Connection information which is shared by the client and server.
 *
 */
@Immutable
public final class ConnectionInfo {
    /**
     * The connection type.
     */
    private final InternalConnectionType connectionType;

    /**
     * The connection capabilities.
     */
    private final ConnectionCapabilities capabilities;

    /**
     * The protocol version used by the client/server.
     */
    private final ProtocolVersion protocolVersion;

    /**
     * The reconnect time proposed by the client.
     */
    private final int clientProposedReconnectTime;

    /**
     * Precalculated, non-compressed connection info.
     */
    private final ConnectionInfo withoutCompression;

    /**
     * Construct shared connection information.
     *
     * @param connectionType
     *            the connection type.
     * @param capabilities
     *            the connection capabilities.
     * @param protocolVersion
     *            the protocol version.
     * @param clientProposedReconnectTime
     *            the proposed client reconnect time.
     */
    public ConnectionInfo(
        final InternalConnectionType connectionType,
        final ConnectionCapabilities capabilities,
        final ProtocolVersion protocolVersion,
        final int clientProposedReconnectTime) {

        this.connectionType = connectionType;
        this.capabilities = capabilities;
        this.protocolVersion = protocolVersion;
        this.clientProposedReconnectTime = clientProposedReconnectTime;
        // Built eagerly once per instance; recursion stops because the copy has no zlib bit and
        // points to itself.
        this.withoutCompression =
                capabilities.supportsZlibCompression() ?
                    new ConnectionInfo(
                        connectionType,
                        capabilities.withoutZlibCompression(),
                        protocolVersion,
                        clientProposedReconnectTime) : this;
    }

    /**
     * Gets the connection type.
     *
     * @return the connection type.
     */
    public InternalConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * Gets the connection capabilities.
     *
     * @return the connection capabilities.
     */
    public ConnectionCapabilities getCapabilities() {
        return capabilities;
    }

    /**
     * @return the protocol version.
     */
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Gets the proposed reconnection time.
     *
     * @return the proposed reconnection time.
     */
    public int getClientProposedReconnectTime() {
        return clientProposedReconnectTime;
    }

    /**
     * Returns the precalculated connection info instance which does not
     * support compression.
     *
     * @return a connection information instance which differs from this one in
     *         that it does not claim to support compression.
     */
    public ConnectionInfo withoutCompression() {
        return withoutCompression;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = capabilities.hashCode();
        // Includes the same four fields as equals; withoutCompression is derived from them and
        // left out.
        result = prime * result + connectionType.hashCode();
        result = prime * result + protocolVersion.hashCode();
        result = prime * result + clientProposedReconnectTime;
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConnectionInfo other = (ConnectionInfo) o;
        return
            connectionType == other.connectionType &&
            protocolVersion == other.protocolVersion &&
            capabilities.equals(other.capabilities) &&
            clientProposedReconnectTime == other.clientProposedReconnectTime;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb
            .append("Type=")
            .append(connectionType.getDisplayName())
            .append(", Version=")
            .append(protocolVersion)
            .append(", Capabilities=(")
            .append(capabilities)
            .append(", Client Reconnect Time=(")
            .append(clientProposedReconnectTime)
            .append(')');

        return sb.toString();
    }
}
