package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import net.jcip.annotations.Immutable;

/**
 * A base implementation for connection and reconnection requests.
 */
@Immutable
abstract class AbstractConnectRequest implements ConnectOrReconnectRequest {
    /**
     * The protocol version of the connection request
     */
    private final ProtocolVersion protocolVersion;
    /**
     * The type of connection being requests
     */
    private final InternalConnectionType type;
    /**
     * The connection request capabilities
     */
    private final ConnectionCapabilities capabilities;

    /**
     * Create an instance
     * @param protocolVersion The protocol version
     * @param type The type of connection requested
     * @param capabilities The connection capabilities
     *
     */
    protected AbstractConnectRequest(
        final ProtocolVersion protocolVersion,
        final InternalConnectionType type,
        final ConnectionCapabilities capabilities) {

        // Fields are stored as given with no null checks, so null values pass through to the
        // getters unchanged.
        this.protocolVersion = protocolVersion;
        this.type = type;
        this.capabilities = capabilities;
    }

    /**
     * The getters are final so subclasses cannot change what the shared request data reports.
     */
    @Override
    public final ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public final InternalConnectionType getConnectionType() {
        return type;
    }

    @Override
    public final ConnectionCapabilities getCapabilities() {
        return capabilities;
    }
}
