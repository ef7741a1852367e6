/*
 * Holds an ordered list of gateway client keys behind a read-only view, with value equality, so
 * two lists with the same keys in the same order compare equal.
 */
package com.dortaria.diffusion.command.commands.gateway;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A list of connected gateway clients.
 */
@Immutable
public final class GatewayClientList {
    private final List<GatewayClientKey> theClients;

    /**
     * Constructor.
     *
     * @param clients List defining available gateway clients.
     */
    public GatewayClientList(List<GatewayClientKey> clients) {
        // unmodifiableList wraps rather than copies, so later changes to the caller's list still
        // show through here; a null argument throws NullPointerException.
        theClients = Collections.unmodifiableList(clients);
    }

    /**
     * @return an immutable list of client keys
     */
    public List<GatewayClientKey> getClients() {
        return theClients;
    }

    @Override
    public int hashCode() {
        return theClients.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GatewayClientList)) {
            return false;
        }
        GatewayClientList other = (GatewayClientList) obj;
        return theClients.equals(other.theClients);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [Clients=" + theClients + "]";
    }
}
