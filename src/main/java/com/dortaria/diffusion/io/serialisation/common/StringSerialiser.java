/*
 * Writes a String with EncodedDataCodec's string encoding and reads it back the same way. Decoding
 * goes through the final read method inherited from AbstractSerialiser, which turns any runtime
 * exception into an IOException.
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
 * A (de)serialiser for {@link String}s.
 * <p>
 * Writes according to the encoding convention.
 */
@Immutable
@CommandSerialiser(spec = "string", valueType = String.class)
public final class StringSerialiser extends AbstractSerialiser<String> {
    @Override
    public void write(OutputStream out, String value) throws IOException {
        EncodedDataCodec.writeString(out, value);
    }

    /**
     * This must consume exactly the bytes that write produced, or the next value read from the
     * stream starts in the wrong place.
     */
    @Override
    protected String readUnchecked(InputStream in) throws IOException {
        return EncodedDataCodec.readString(in);
    }
}
