/*
 * Immutable result of checking a remote server: a connection state and a failure message. Equality
 * compares the state by identity and the message by content. toString includes the message only
 * when it is non-empty.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;

import net.jcip.annotations.Immutable;

/**
 * Immutable implementation of {@link RemoteServers.CheckRemoteServerResult}.
 *
 */
@Immutable
public final class CheckRemoteServerResultImpl implements RemoteServers.CheckRemoteServerResult {

    private final RemoteServers.CheckRemoteServerResult.ConnectionState theConnectionState;
    /**
     * hashCode, equals and toString call methods on it, so it must be non-null; toString treats an
     * empty message as absent.
     */
    private final String theFailureMessage;

    /**
     *
     * Constructor.
     * @param connectionState the connection state
     * @param failureMessage the failure message
     */
    public CheckRemoteServerResultImpl(RemoteServers.CheckRemoteServerResult.ConnectionState connectionState,
        String failureMessage) {
        super();
        theConnectionState = connectionState;
        theFailureMessage = failureMessage;
    }

    @Override
    public RemoteServers.CheckRemoteServerResult.ConnectionState getConnectionState() {
        return theConnectionState;
    }

    @Override
    public String getFailureMessage() {
        return theFailureMessage;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Prime-31 accumulation over both fields: result = 31 * (31 * 1 + stateHash) +
        // messageHash.
        result = prime * result + theConnectionState.hashCode();
        result = prime * result + theFailureMessage.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CheckRemoteServerResultImpl other = (CheckRemoteServerResultImpl) obj;
        // == is enough for the state because it is an enum type, so each constant is a single
        // instance.
        return theConnectionState == other.theConnectionState && theFailureMessage.equals(other.theFailureMessage);
    }

    @Override
    public String toString() {
        // The capacity of 60 is only a sizing hint; the builder grows if the message is longer.
        final StringBuilder sb = new StringBuilder(60);
        sb.append("CheckRemoteServerResult [");
        sb.append("Connection State=").append(theConnectionState);

        // With a non-empty message the output is "CheckRemoteServerResult [Connection
        // State=<state>, Failure Message=<message>]". With an empty message it closes right after
        // the state.
        if (!theFailureMessage.isEmpty()) {
            sb.append(", Failure Message=").append(theFailureMessage);
        }
        sb.append(']');
        return sb.toString();
    }
}
