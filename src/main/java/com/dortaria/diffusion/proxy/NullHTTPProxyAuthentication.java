/*
 * Proxy authentication that ignores the session attributes and returns the shared handler that
 * answers no challenges.
 */
package com.dortaria.diffusion.proxy;

import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;

/**
 * Null implementation of {@link HTTPProxyAuthentication}.
 */
public final class NullHTTPProxyAuthentication implements HTTPProxyAuthentication {

    public final static HTTPProxyAuthentication INSTANCE =
        new NullHTTPProxyAuthentication();

    @Override
    public ChallengeHandler createHandler(SessionAttributes sessionAttributes) {
        return NullChallengeHandler.INSTANCE;
    }
}
