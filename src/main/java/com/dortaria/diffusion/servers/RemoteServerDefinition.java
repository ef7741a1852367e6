package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.Credentials;

/**
 * Represents a Remote Server definition, which includes credentials required for authentication with the remote
 * server.
 *
 */
public interface RemoteServerDefinition extends RemoteServers.RemoteServer {

    /**
     * Returns the remote server credentials.
     *
     * @return the credentials
     */
    Credentials getCredentials();
}
