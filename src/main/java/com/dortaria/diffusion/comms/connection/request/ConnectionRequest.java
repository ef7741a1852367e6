package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A request for a new connection. This consists of a variety of data:
 *
 * 1. A requested protocol version
 * 2. A type of connection being requested
 * 3. A set of connection capabilities as requested by the client.
 * 4. A principal
 * 5. A set of credentials used to authenticate the principal.
 * 6. The client's proposed session properties
 * 7. The client's proposed reconnection timeout
 * 8. The client's proposed server UUID.
 */
@Immutable
public final class ConnectionRequest extends AbstractConnectRequest implements ConnectRequest {

    /**
     * The requested principal
     */
    private final String principal;

    /**
     * The requested credentials
     */
    private final Credentials credentials;

    /**
     * The proposed session properties.
     */
    private final Map<String, String> proposedSessionProperties;

    /**
     * The requested reconnection timeout in milliseconds
     */
    private final int reconnectionTimeout;

    /**
     * The proposed server UUID
     */
    private final String serverUUID;

    /**
     * @param protocolVersion The requested protocol version
     * @param type The type of connection being requested
     * @param capabilities The capabilities requested
     * @param principal The requested principal
     * @param credentials The credentials
     * @param proposedSessionProperties The proposed session properties
     * @param reconnectionTimeout the reconnection timeout in milliseconds
     * @param serverUUID the server UUID
     */
    public ConnectionRequest(
        final ProtocolVersion protocolVersion,
        final InternalConnectionType type,
        final ConnectionCapabilities capabilities,
        final String principal,
        final Credentials credentials,
        final Map<String, String> proposedSessionProperties,
        final int reconnectionTimeout,
        final String serverUUID) {

        // The base class holds version, type and capabilities; this class adds only the
        // connect-specific fields.
        super(protocolVersion, type, capabilities);
        this.principal = principal;
        this.credentials = credentials;
        // The map is kept by reference, so the request stays unchanged only while the caller
        // leaves that map alone.
        this.proposedSessionProperties = proposedSessionProperties;
        this.reconnectionTimeout = reconnectionTimeout;
        this.serverUUID = serverUUID;
    }

    @Override
    public String getPrincipal() {
        return principal;
    }

    @Override
    public Credentials getCredentials() {
        return credentials;
    }

    @Override
    public Map<String, String> getProposedSessionProperties() {
        return proposedSessionProperties;
    }

    @Override
    public String getServerUUID() {
        return serverUUID;
    }

    /**
     * The copy carries every field but the protocol version, so only the version differs from this
     * request.
     */
    @Override
    public ConnectionRequest withProtocolVersion(ProtocolVersion requestedVersion) {
        // The covariant return type lets callers keep ConnectionRequest-specific getters such as
        // getReconnectionTimeout.
        return new ConnectionRequest(requestedVersion, getConnectionType(), getCapabilities(), getPrincipal(), getCredentials(), getProposedSessionProperties(), getReconnectionTimeout(), getServerUUID());
    }

    /**
     * @return the reconnection timeout to be proposed to the peer
     */
    public int getReconnectionTimeout() {
        return reconnectionTimeout;
    }

    @Override
    public String toString() {
        // The format has no comma between the timeout and the server UUID, so those two print
        // space-separated.
        return String.format("%s(%s, %s, %s, %s, %s, %s, %s %s)",
            this.getClass().getSimpleName(),
            getProtocolVersion(),
            getConnectionType(),
            getCapabilities(),
            getPrincipal(),
            getCredentials(),
            getProposedSessionProperties(),
            getReconnectionTimeout(),
            getServerUUID());
    }
}
