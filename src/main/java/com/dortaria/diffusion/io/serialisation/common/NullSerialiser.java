package com.dortaria.diffusion.io.serialisation.common;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A (de)serialiser for null values.
 * <p>
 * Reading a null value will return null, and value written to the stream is a
 * no-op.
 */
@Immutable
@CommandSerialiser(spec = "void", valueType = Void.class)
public final class NullSerialiser extends AbstractSerialiser<Void> {
    /**
     * Nothing is written, so this value takes up no bytes in the stream.
     */
    @Override
    public void write(OutputStream out, Void value) throws IOException {
        // no-op
    }

    @Override
    public Void readUnchecked(InputStream in) throws IOException {
        // Reads no bytes and leaves the stream position unchanged for whatever value follows.
        return null;
    }
}
