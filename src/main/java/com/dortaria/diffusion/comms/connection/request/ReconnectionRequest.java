package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import net.jcip.annotations.Immutable;

/**
 * A request for a reconnection. Note this does not contain the requested
 * server or principal but just the token assigned in the last successful
 * connection and the positions in the client and server message sequences
 * of the client.
 */
@Immutable
public final class ReconnectionRequest extends AbstractConnectRequest {

    /**
     * The session token
     */
    private final SessionToken token;

    /**
     * The available client sequence number
     */
    private final int availableClientSequence;

    /**
     * The last supposed server sequence number
     */
    private final int lastServerSequence;

    /**
     * @param protocolVersion The protocol version
     * @param type            The type of connection being made
     * @param capabilities    of the client
     * @param token           The token being used to reconnect
     * @param availableClientSequence The lowest sequence number in the
     *                                client's cache
     * @param lastServerSequence The last sequence number the client has
     *                           received from the server
     */
    public ReconnectionRequest(
        final ProtocolVersion protocolVersion,
        final InternalConnectionType type,
        final ConnectionCapabilities capabilities,
        final SessionToken token,
        final int availableClientSequence,
        final int lastServerSequence) {

        // A reconnection carries no principal or credentials; the session token identifies the
        // session instead.
        super(protocolVersion, type, capabilities);
        this.token = token;
        this.availableClientSequence = availableClientSequence;
        this.lastServerSequence = lastServerSequence;
    }

    /**
     * @return The token of the session running the client being
     *         reconnected
     */
    public SessionToken getToken() {
        return token;
    }

    /**
     * @return The lowest sequence number in the client cache
     */
    public int availableClientSequence() {
        return availableClientSequence;
    }

    /**
     * @return The last sequence number the client has received from the
     *         server
     */
    public int lastServerSequence() {
        return lastServerSequence;
    }

    /**
     * The copy keeps the token and both sequence numbers, changing only the protocol version.
     */
    @Override
    public ReconnectionRequest withProtocolVersion(ProtocolVersion requestedVersion) {
        return new ReconnectionRequest(requestedVersion, getConnectionType(), getCapabilities(), getToken(), availableClientSequence(), lastServerSequence());
    }

    @Override
    public String toString() {
        return String.format("%s(%s, %s, %s, %s, %d, %d)",
            this.getClass().getSimpleName(),
            getProtocolVersion(),
            getConnectionType(),
            getCapabilities(),
            token,
            availableClientSequence,
            lastServerSequence);
    }
}
