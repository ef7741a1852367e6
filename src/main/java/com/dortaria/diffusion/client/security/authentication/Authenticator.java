package com.dortaria.diffusion.client.security.authentication;

import com.dortaria.diffusion.client.types.Credentials;

import java.util.Map;

/**
 * A callback through which the client is authenticated by the server.
 *
 */
public interface Authenticator {

    /**
     * Authenticate the client.
     *
     * @param principal  the principal string
     * @param credentials the credentials
     * @param sessionProperties the session's properties
     * @param requestedProperties the properties requested
     * @param callback the callback to respond to the authentication
     */
    void authenticate(
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        Map<String, String> requestedProperties,
        Callback callback);

    /**
     * Callback used to set the status following authentication.
     */
    interface Callback {

        /**
         * Principal is allowed as requested.
         *
         * @param properties the properties to grant
         */
        void allow(Map<String, String> properties);

        /**
         * Client identified successfully and granted roles originally requested.
         */
        void allow();

        /**
         * Abstain on deciding to authenticate or not, to allow another authenticator to decide.
         */
        void abstain();

        /**
         * Client not allowed to authenticate.
         */
        void deny();
    }
}
