/*
 * Immutable value for a remote server: name, URL, principal and connection options. One
 * constructor takes the fields directly, and the other takes them from any RemoteServer. Options
 * are exposed through an unmodifiable view, and the getters and toString are final. Equality
 * requires the same runtime class with all four fields equal.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;

import java.util.Collections;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Immutable implementation of {@link RemoteServers.RemoteServer}.
 *
 */
@Immutable
/* package */ class RemoteServerImpl implements RemoteServers.RemoteServer {

    private final String theName;
    private final String theUrl;
    private final String thePrincipal;
    /**
     * Holds an unmodifiable view, not a copy, so changes later made to the map passed in still
     * show through here.
     */
    private final Map<RemoteServers.RemoteServer.ConnectionOption, String> theConnectionOptions;

    /**
     * Constructor.
     * @param name the remote server name
     * @param url the url
     * @param principal the principal
     * @param connectionOptions the set of connection options
     */
    /* package */ RemoteServerImpl(
        String name,
        String url,
        String principal,
        Map<RemoteServers.RemoteServer.ConnectionOption, String> connectionOptions) {
        super();
        theName = name;
        theUrl = url;
        thePrincipal = principal;
        // Collections.unmodifiableMap throws NullPointerException for a null map, so options must
        // be non-null.
        theConnectionOptions = Collections.unmodifiableMap(connectionOptions);
    }

    /**
     * Constructor.
     * @param from another remote server from which to extract values
     */
    /* package */ RemoteServerImpl(RemoteServers.RemoteServer from) {
        // The options map of from is wrapped again in a new unmodifiable view rather than copied.
        this(
            from.getName(),
            from.getUrl(),
            from.getPrincipal(),
            from.getConnectionOptions());
    }

    /**
     * The getters are final, so subclasses always return the stored fields that equals and
     * hashCode also use.
     */
    @Override
    public final String getName() {
        return theName;
    }

    @Override
    public final String getUrl() {
        return theUrl;
    }

    @Override
    public final String getPrincipal() {
        return thePrincipal;
    }

    @Override
    public final Map<RemoteServers.RemoteServer.ConnectionOption, String> getConnectionOptions() {
        return theConnectionOptions;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // All four fields are dereferenced, so none may be null when hashing. Here result = 31 *
        // (31 * (31 * (31 + nameHash) + urlHash) + principalHash) + optionsHash.
        result = prime * result + theName.hashCode();
        result = prime * result + theUrl.hashCode();
        result = prime * result + thePrincipal.hashCode();
        result = prime * result + theConnectionOptions.hashCode();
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
        // Comparing getClass means an instance of a subclass never equals a plain
        // RemoteServerImpl, even with equal fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RemoteServerImpl other = (RemoteServerImpl) obj;
        return theName.equals(other.theName)
            && theUrl.equals(other.theUrl)
            && thePrincipal.equals(other.thePrincipal)
            && theConnectionOptions.equals(other.theConnectionOptions);
    }

    @Override
    public final String toString() {
        // toString is final, so every subclass prints the same four fields in this fixed form.
        return "RemoteServer [Name=" + theName + ", URL=" + theUrl + ", Principal=" + thePrincipal + ", Connection Options=" + theConnectionOptions + "]";
    }
}
