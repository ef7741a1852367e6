/*
 * Reads and writes a BinaryValue as one byte array through EncodedDataCodec, converting between
 * that array and the IBytes form the constraint holds. write and readUnchecked must stay symmetric
 * so that a written constraint reads back equal to the original.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link InternalSerialiser} implementation for {@link BinaryValue}.
 *
 */
@Immutable
final class BinaryValueSerialiser extends AbstractSerialiser<BinaryValue> {

    @Override
    protected BinaryValue readUnchecked(InputStream in) throws IOException {
        // The decoded array is wrapped as IBytes before the constraint is built.
        return new BinaryValue(IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
    }

    @Override
    public void write(OutputStream out, BinaryValue data) throws IOException {
        EncodedDataCodec.writeByteArray(out, IBytes.toByteArray(data.getBytes()));
    }

}
