/*
 * Writes an Integer with EncodedDataCodec's 32-bit encoding and reads it back the same way.
 * Decoding goes through the final read method inherited from AbstractSerialiser, which turns any
 * runtime exception into an IOException.
 */
package com.dortaria.diffusion.io.serialisation.common;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A (de)serialiser for {@link Integer}s.
 * <p>
 * Writes according to the encoding convention.
 */
@Immutable
@CommandSerialiser(spec = "integer", valueType = Integer.class)
public final class IntegerSerialiser extends AbstractSerialiser<Integer> {
    @Override
    public void write(OutputStream out, Integer value) throws IOException {
        EncodedDataCodec.writeInt32(out, value);
    }

    /**
     * This must consume exactly the bytes that write produced, or the next value read from the
     * stream starts in the wrong place.
     */
    @Override
    protected Integer readUnchecked(InputStream in) throws IOException {
        return EncodedDataCodec.readInt32(in);
    }
}
