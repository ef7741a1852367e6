/*
 * Encodes a Locked constraint as its lock name string followed by its 64-bit sequence. Decoding
 * reads them in the same order and rebuilds the constraint through the public two-argument
 * constructor.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link InternalSerialiser} implementation for {@link Locked}.
 *
 */
public final class LockedSerialiser extends AbstractSerialiser<Locked> {

    @Override
    protected Locked readUnchecked(InputStream in) throws IOException {
        // Read order must match write order, name first and then sequence, or the fields would be
        // misread.
        final String lockName = EncodedDataCodec.readString(in);
        final long sequence = EncodedDataCodec.readInt64(in);
        return new Locked(lockName, sequence);
    }

    @Override
    public void write(OutputStream out, Locked data) throws IOException {
        EncodedDataCodec.writeString(out, data.getLockName());
        EncodedDataCodec.writeInt64(out, data.getSequence());
    }

}
