/*
 * Encodes a session id on the wire as two 64-bit integers, and decodes those two integers back
 * into a SessionIdImpl.
 */
package com.dortaria.diffusion.session.impl;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for InternalSessionId.
 */
@Immutable
@CommandSerialiser(
    spec = "session-id",
    valueType = InternalSessionId.class)
public class SessionIdSerialiser
    extends AbstractSerialiser<InternalSessionId> {

    @Override
    public void write(OutputStream out, InternalSessionId sessionId) throws IOException {
        // The server instance is written first and the value second; readUnchecked relies on this
        // order.
        EncodedDataCodec.writeInt64(out, sessionId.getServerInstance());
        EncodedDataCodec.writeInt64(out, sessionId.getValue());
    }

    @Override
    public InternalSessionId readUnchecked(InputStream in) throws IOException {
        // Separate statements keep the two reads in the same order as they were written.
        long serverInstance = EncodedDataCodec.readInt64(in);
        long value = EncodedDataCodec.readInt64(in);
        return new SessionIdImpl(serverInstance, value);
    }
}
