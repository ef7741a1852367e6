/*
 * Encodes a lock request cancellation as the lock name followed by the request id as a 64-bit
 * integer. It reads the two back in the same order to build a new SessionLockRequestCancellation.
 * Unlike a lock request, no scope byte follows the id.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for instances of {@link SessionLockRequestCancellation}.
 */
@CommandSerialiser(
    spec = "session-lock-request-cancellation",
    valueType = SessionLockRequestCancellation.class)
public class SessionLockRequestCancellationSerialiser
    extends AbstractSerialiser<SessionLockRequestCancellation> {

    @Override
    public void write(OutputStream out, SessionLockRequestCancellation value)
        throws IOException {
        EncodedDataCodec.writeString(out, value.getLockName());
        EncodedDataCodec.writeInt64(out, value.getRequestId());
    }

    @Override
    protected SessionLockRequestCancellation readUnchecked(InputStream in)
        throws IOException {
        // The read order must mirror write: the name string comes first on the stream, then the
        // id.
        String lockName = EncodedDataCodec.readString(in);
        long requestId = EncodedDataCodec.readInt64(in);
        return new SessionLockRequestCancellation(lockName, requestId);
    }
}
