package com.dortaria.diffusion.proxy;

import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;

/**
 * Basic HTTP Proxy Authentication
 */
public class BasicProxyAuthentication implements HTTPProxyAuthentication {

    private final HTTPBasicChallengeHandler challengeHandler;

    /**
     * Creates a new instance.
     *
     * @param username the username
     * @param password the password
     */
    public BasicProxyAuthentication(final String username,
        String password) {
        // The credentials are fixed here once, so every response sent later carries the same
        // username and password.
        challengeHandler = new HTTPBasicChallengeHandler(username, password);
    }

    @Override
    public ChallengeHandler createHandler(SessionAttributes sessionAttributes) {
        // Every session gets this same handler instance. That is possible because the handler
        // keeps no per-conversation state and only reads its credentials.
        return challengeHandler;
    }
}
