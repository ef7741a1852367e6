package com.dortaria.diffusion.client.session.proxy;

import com.dortaria.diffusion.client.session.SessionAttributes;

import java.util.Map;

/**
 * Allows a challenge-response for http authentication to be sent to an http
 * proxy server. The authentication is only used during establishment of an
 * https connection. Once connected, the proxy connection is handed off to the
 * underlying protocol.
 * <P>
 * Operating the challenge handler is typically a one-off operation, with
 * instances acting as a simple strategy object.
 *
 */
public interface HTTPProxyAuthentication {
    /**
     * Interface implemented by handlers of proxy authentication challenges.
     */
    public interface ChallengeHandler {
        /**
         * Calculate a response for the challenge.
         *
         * @param challenge in the form of a map of name-value pairs
         * @return the response as name-value pairs to be included in the
         *         response header to the proxy server
         */
        public Map<String, String> getResponse(Map<String, String> challenge);

        /**
         * The maximum number of challenge-responses that are possible within a
         * single proxy authentication exchange.
         *
         * @return the maximum number of challenge-responses.
         */
        public int getMaximumConversations();
    }

    /**
     * Creates a handler for a proxy authentication challenge.
     *
     * @param attributes the session attributes for the connection
     * @return the handler
     */
    public ChallengeHandler createHandler(
        SessionAttributes attributes);

}
