/*
 * Encodes a SessionLockRequest as the lock name, the request id as a 64-bit integer and the scope
 * as one byte, and decodes them in that order. The scope byte comes from SCOPE_CONVERTER, which
 * the acquisition serialiser in this package also uses, so both messages share one scope code
 * table.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for instances of {@link SessionLockRequest}.
 */
@CommandSerialiser(
    spec = "session-lock-request",
    valueType = SessionLockRequest.class)
public class SessionLockRequestSerialiser
    extends AbstractSerialiser<SessionLockRequest> {

    /**
     * Maps each scope to a fixed byte in both directions: UNLOCK_ON_SESSION_LOSS is 0 and
     * UNLOCK_ON_CONNECTION_LOSS is 1. It is package-private so other serialisers here encode scope
     * identically.
     */
    static final EnumConverter<Session.SessionLockScope> SCOPE_CONVERTER =
        new EnumConverter.Builder<Session.SessionLockScope>(Session.SessionLockScope.class)
            .bimap((byte) 0, Session.SessionLockScope.UNLOCK_ON_SESSION_LOSS)
            .bimap((byte) 1, Session.SessionLockScope.UNLOCK_ON_CONNECTION_LOSS)
            .build();

    @Override
    public void write(OutputStream out, SessionLockRequest value)
        throws IOException {
        EncodedDataCodec.writeString(out, value.getLockName());
        EncodedDataCodec.writeInt64(out, value.getRequestId());
        EncodedDataCodec.writeByte(out, SCOPE_CONVERTER.toByte(value.getScope()));
    }

    @Override
    protected SessionLockRequest readUnchecked(InputStream in)
        throws IOException {
        String lockName = EncodedDataCodec.readString(in);
        long requestId = EncodedDataCodec.readInt64(in);
        // Reads the scope byte last, after the name and id, matching write; for example, a byte of
        // 1 yields UNLOCK_ON_CONNECTION_LOSS.
        Session.SessionLockScope scope = SCOPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        return new SessionLockRequest(lockName, requestId, scope);
    }
}
