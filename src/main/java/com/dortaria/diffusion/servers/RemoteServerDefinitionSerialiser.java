/*
 * Encodes a remote server definition as the plain remote server part followed by the credentials,
 * delegating each part to its own serialiser. Reading decodes the server part first, then the
 * credentials, and combines both into a RemoteServerDefinitionImpl. The intermediate server object
 * only supplies field values.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link RemoteServerDefinition}.
 *
 */
@CommandSerialiser(spec = "remote-server-definition", valueType = RemoteServerDefinition.class)
public final class RemoteServerDefinitionSerialiser extends AbstractSerialiser<RemoteServerDefinition> {

    private final RemoteServerSerialiser theRemoteServerSerialiser;
    private final CredentialsSerialiser theCredentialsSerialiser;

    /**
     * Constructor.
     * @param remoteServerSerialiser a remote server serialiser.
     * @param credentialsSerialiser a credentials serialiser.
     */
    public RemoteServerDefinitionSerialiser(
        RemoteServerSerialiser remoteServerSerialiser,
        CredentialsSerialiser credentialsSerialiser) {
        super();
        theRemoteServerSerialiser = remoteServerSerialiser;
        theCredentialsSerialiser = credentialsSerialiser;
    }

    @Override
    public void write(OutputStream os, RemoteServerDefinition request) throws IOException {
        // The definition is written through the plain remote server serialiser, and the
        // credentials are then appended after that encoding.
        theRemoteServerSerialiser.write(os, request);
        theCredentialsSerialiser.write(os, request.getCredentials());
    }

    @Override
    protected RemoteServerDefinition readUnchecked(InputStream is) throws IOException {
        // Must be read before the credentials so the stream position matches the order used by
        // write.
        final RemoteServers.RemoteServer remoteServer = theRemoteServerSerialiser.read(is);
        // The credentials are read inside the argument list, after the server part has already
        // been consumed above, so they come from the right place in the stream.
        return new RemoteServerDefinitionImpl(
            remoteServer.getName(),
            remoteServer.getUrl(),
            remoteServer.getPrincipal(),
            theCredentialsSerialiser.read(is),
            remoteServer.getConnectionOptions());
    }
}
