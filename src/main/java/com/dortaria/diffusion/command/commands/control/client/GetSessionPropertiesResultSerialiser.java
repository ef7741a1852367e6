/*
 * Writes a get-session-properties result as one option byte, followed by the property map when the
 * session exists. Reading turns option 0 into the shared no-such-session sentinel and option 1
 * into a new result.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link GetSessionPropertiesResult}.
 *
 */
@CommandSerialiser(
    spec = "get-session-properties-result",
    valueType = GetSessionPropertiesResult.class)
public final class GetSessionPropertiesResultSerialiser extends AbstractSerialiser<GetSessionPropertiesResult> {

    @Override
    public void write(OutputStream out, GetSessionPropertiesResult result) throws IOException {

        // This is an identity test, not equals: a result built by createResult from an empty map
        // is written with option 1 and an empty map, and it reads back as a real result rather
        // than the sentinel.
        if (result == GetSessionPropertiesResult.NO_SUCH_SESSION) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            writeStringMap(out, result.getProperties());
        }
    }

    @Override
    protected GetSessionPropertiesResult readUnchecked(InputStream in) throws IOException {

        final byte option = EncodedDataCodec.readByte(in);

        if (option == 1) {
            return GetSessionPropertiesResult.createResult(readStringMap(in));
        } else if (option == 0) {
            return GetSessionPropertiesResult.NO_SUCH_SESSION;
        }
        // Any byte other than 0 or 1 is rejected rather than guessed at.
        throw new IOException("Invalid option byte " + option);
    }
}
