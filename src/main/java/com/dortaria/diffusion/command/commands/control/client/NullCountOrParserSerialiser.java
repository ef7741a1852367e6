package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} used for the {@link CountOrParserErrors} that writes
 * nothing and always reads null.
 */
@CommandSerialiser(spec = "null-count-or-parser-errors", valueType = CountOrParserErrors.class)
@Immutable
public final class NullCountOrParserSerialiser
        extends AbstractSerialiser<CountOrParserErrors> {

    /**
     * Writes no bytes, so a reader must not expect any payload for this value.
     */
    @Override
    public void write(OutputStream out, CountOrParserErrors response)
        throws IOException {
        //Nothing to be done here
    }

    /**
     * Consumes nothing from the stream and always yields null, whatever was passed to write.
     */
    @Override
    public CountOrParserErrors readUnchecked(InputStream in) throws IOException {
        return null;
    }
}
