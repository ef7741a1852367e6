package com.dortaria.diffusion.clients.token;

import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * A session token that can be used for authentication of a session.
 * 
 * 
 */
public interface SessionToken extends Comparable<SessionToken> {

    /**
     * The standard length for a session token.
     */
    int TOKEN_LENGTH = 24;

    /**
     * Gets the bytes of the token.
     *
     * @return the bytes of the token
     */
    IBytes toBytes();
}
