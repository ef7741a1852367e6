package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link RemoteServerDefinition}.
 */
@Immutable
public final class RemoteServerDefinitionImpl extends RemoteServerImpl implements RemoteServerDefinition {

    private final Credentials theCredentials;

    /**
     * Constructor.
     * @param name the remote server name
     * @param url the url
     * @param principal the principal
     * @param credentials the credentials
     * @param connectionOptions the set of connection options
     */
    public RemoteServerDefinitionImpl(
        String name,
        String url,
        String principal,
        Credentials credentials,
        Map<RemoteServers.RemoteServer.ConnectionOption, String> connectionOptions) {
        super(name, url, principal, connectionOptions);
        // Credentials are dereferenced in hashCode and equals, so they must be non-null.
        theCredentials = credentials;
    }

    @Override
    public Credentials getCredentials() {
        return theCredentials;
    }

    @Override
    public int hashCode() {
        // The base hash is combined with the credentials hash, matching the extra check in equals.
        return 31 * super.hashCode() + theCredentials.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The base check includes the exact class, so the cast below cannot fail.
        return super.equals(obj)
            && theCredentials.equals(((RemoteServerDefinitionImpl) obj).theCredentials);
    }
}
