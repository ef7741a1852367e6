/*
 * Answers an HTTP proxy challenge with a Basic "Proxy-Authorization" header built from a fixed
 * username and password. Under the negotiator's depth check, its limit of two conversations means
 * at most one challenge gets an answer.
 */
package com.dortaria.diffusion.proxy;

import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.utils.Base64;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;

/**
 * Handles responding to a HTTP challenge using Basic authentication.
 */
class HTTPBasicChallengeHandler implements HTTPProxyAuthentication.ChallengeHandler {

    private final String username;
    private final String password;

    HTTPBasicChallengeHandler(final String user, final String pass) {
        username = user;
        password = pass;
    }

    @Override
    public Map<String, String> getResponse(Map<String, String> challenge) {
        // The challenge map is never read, so every call returns the same header. StringBuilder
        // appends a null username or password as the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append(username);
        sb.append(":");
        sb.append(password);
        final Charset charset = Charset.forName("ISO-8859-1");
        final byte[] authBytes = sb.toString().getBytes(charset);
        // Reuses the builder for the header value once the "user:password" text has been turned
        // into ISO-8859-1 bytes for Base64 encoding.
        sb.setLength(0);
        sb.append("Basic ");
        sb.append(Base64.encode(authBytes));

        // The returned map is immutable and holds exactly one entry.
        return Collections.singletonMap("Proxy-Authorization", sb.toString());
    }

    @Override
    public int getMaximumConversations() {
        // The negotiator fails once depth reaches this value. The first CONNECT is depth 1 and the
        // answered retry is depth 2, so a second refusal ends the attempt.
        return 2;
    }
}
