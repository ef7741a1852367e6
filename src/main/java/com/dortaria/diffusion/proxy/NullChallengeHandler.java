/*
 * A shared challenge handler for proxies that need no authentication. It allows one conversation,
 * so the negotiator fails on any non-200 reply before asking it for a response.
 */
package com.dortaria.diffusion.proxy;

import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Null implementation of a {@link HTTPProxyAuthentication.ChallengeHandler}.
 */
@Immutable
public final class NullChallengeHandler implements HTTPProxyAuthentication.ChallengeHandler {

    public static final HTTPProxyAuthentication.ChallengeHandler INSTANCE = new NullChallengeHandler();

    private NullChallengeHandler() {
    }

    @Override
    public Map<String, String> getResponse(Map<String, String> challenge) {
        // This is only reached if a caller ignores the limit of one conversation.
        throw new IllegalStateException("Does not support challenges");
    }

    @Override
    public int getMaximumConversations() {
        return 1;
    }
}
