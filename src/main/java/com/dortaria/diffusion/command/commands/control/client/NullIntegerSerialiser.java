package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link Integer} serialiser that writes nothing and always reads null.
 *
 */
@CommandSerialiser(spec = "null-integer", valueType = Integer.class)
@Immutable
public final class NullIntegerSerialiser
        extends AbstractSerialiser<Integer> {

    /**
     * Writes no bytes; the given value, including null, is discarded.
     */
    @Override
    public void write(OutputStream out, Integer response) {
        //Nothing to be done here
    }

    /**
     * Reads nothing from the stream, so callers always receive null.
     */
    @Override
    public Integer readUnchecked(InputStream in) {
        return null;
    }
}
