/*
 * Immutable wrapper around a list of remote servers; its equality, hash and string form are those
 * of the list.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * An immutable result type which contains a list of servers.
 *
 */
@Immutable
public final class ListRemoteServersResult {

    private final List<RemoteServers.RemoteServer> theServers;

    /**
     * Constructor.
     * @param servers the list of servers
     */
    public ListRemoteServersResult(List<RemoteServers.RemoteServer> servers) {
        super();
        // Copies the argument into a new ArrayList, so later changes to the caller's list do not
        // reach this result. A null argument throws NullPointerException here.
        theServers = new ArrayList<>(servers);
    }

    /**
     * @return returns the list of servers
     */
    public List<RemoteServers.RemoteServer> getServers() {
        // Returns the internal list directly, not a copy, so changes made through it alter this
        // result's equality and hash.
        return theServers;
    }

    @Override
    public int hashCode() {
        // A list hash depends on element order, so the same servers in a different order give a
        // different hash and are not equal.
        return theServers.hashCode();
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
        final ListRemoteServersResult other = (ListRemoteServersResult) obj;
        return theServers.equals(other.theServers);
    }

    @Override
    public String toString() {
        return "ListRemoteServersResult [Servers=" + theServers + "]";
    }
}
