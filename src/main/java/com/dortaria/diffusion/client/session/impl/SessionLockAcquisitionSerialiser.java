/*
 * Encodes a SessionLockAcquisition as three fields in a fixed order: the lock name as a string,
 * the sequence as a 64-bit integer, then the scope as one byte. It decodes them back in that same
 * order into a new instance.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for instances of {@link SessionLockAcquisition}.
 */
@Immutable
@CommandSerialiser(spec = "session-lock-acquisition", valueType = SessionLockAcquisition.class)
public final class SessionLockAcquisitionSerialiser
    extends AbstractSerialiser<SessionLockAcquisition> {

    @Override
    public void write(OutputStream out, SessionLockAcquisition value)
        throws IOException {
        EncodedDataCodec.writeString(out, value.getLockName());
        EncodedDataCodec.writeInt64(out, value.getSequence());
        // Uses the lock request serialiser's scope mapping, so a scope is written with the same
        // byte here as in a lock request.
        EncodedDataCodec.writeByte(out, SessionLockRequestSerialiser.SCOPE_CONVERTER.toByte(value.getScope()));
    }

    @Override
    protected SessionLockAcquisition readUnchecked(InputStream in)
        throws IOException {
        String lockName = EncodedDataCodec.readString(in);
        long sequence = EncodedDataCodec.readInt64(in);
        // Fields must be read in exactly the order write emits them, because swapping any step
        // would misread the stream.
        Session.SessionLockScope scope = SessionLockRequestSerialiser.SCOPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        return new SessionLockAcquisition(lockName, sequence, scope);
    }
}
