/*
 * Reads a session token as exactly 24 raw bytes from the buffer's position; ByteBuffer.get throws
 * BufferUnderflowException if fewer remain, and the bytes are wrapped unchanged.
 */
package com.dortaria.diffusion.clients.token.impl;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferDeserialiser;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

@Immutable
public final class SessionTokenByteBufferDeserialiser extends AbstractByteBufferDeserialiser {
    @Override
    public SessionToken doRead(ByteBuffer source) {
        byte[] external = new byte[SessionToken.TOKEN_LENGTH];
        // read without the length
        source.get(external);
        return new SessionTokenImpl(external);
    }
}
