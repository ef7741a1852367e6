package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;

/**
 * Interface definition for a connection request.
 */
public interface ConnectRequest extends ConnectOrReconnectRequest {

    /**
     * Get the principal
     * @return The principal that is connecting.
     */
    String getPrincipal();

    /**
     * Get the credentials
     * @return The credentials used to authenticate the principal
     */
    Credentials getCredentials();

    /**
     * Get the proposed session properties
     * @return The proposed session properties
     */
    Map<String, String> getProposedSessionProperties();

    /**
     * Get the proposed server UUID
     * @return The proposed server UUID
     */
    String getServerUUID();
}
