/*
 * Writes a security command script as its one wrapped string and reads it back by wrapping the
 * string that was read.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Client command script serialiser.
 *
 */
@CommandSerialiser(
    spec = "security-command-script",
    valueType = SecurityCommandScript.class)
@Immutable
public final class SecurityCommandScriptSerialiser
    extends AbstractSerialiser<SecurityCommandScript> {

    @Override
    public void write(OutputStream out, SecurityCommandScript value)
        throws IOException {
        // The script is the only field, with no other framing, so the reader takes exactly one
        // string.
        EncodedDataCodec.writeString(out, value.getScript());
    }

    @Override
    protected SecurityCommandScript readUnchecked(InputStream in)
        throws IOException {
        // A fresh wrapper is built around the string that was read.
        return new SecurityCommandScript(EncodedDataCodec.readString(in));
    }
}
