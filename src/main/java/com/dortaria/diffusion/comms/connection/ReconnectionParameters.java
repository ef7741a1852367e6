/*
 * Holds the values needed to set up a reconnecting connection: a list of server details, a cascade
 * event listener, the internal connection type and the connection capabilities. The constructor
 * stores each argument as given, with no null or emptiness checks. Each getter returns the stored
 * reference itself, so callers see the very list that was passed in.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;

import java.util.List;

/**
 * Parameters used to set up a reconnecting connection.
 *
 */
final class ReconnectionParameters {
    private final List<ServerDetails> serverDetails;

    private final CascadeEventListener eventListener;

    private final InternalConnectionType connectionType;

    private final ConnectionCapabilities capabilities;

    ReconnectionParameters(
        List<ServerDetails> serverDetails,
        CascadeEventListener eventListener,
        InternalConnectionType connectionType,
        ConnectionCapabilities capabilities) {
        this.serverDetails = serverDetails;
        this.eventListener = eventListener;
        this.connectionType = connectionType;
        this.capabilities = capabilities;
    }

    List<ServerDetails> getServerDetails() {
        return serverDetails;
    }

    CascadeEventListener getEventListener() {
        return eventListener;
    }

    InternalConnectionType getConnectionType() {
        return connectionType;
    }

    ConnectionCapabilities getCapabilities() {
        return capabilities;
    }
}
