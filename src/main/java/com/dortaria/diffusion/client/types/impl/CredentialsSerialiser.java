/*
 * Encodes credentials as one type code byte followed by the credential bytes, and decodes them in
 * the same order into a CredentialsImpl.
 */
package com.dortaria.diffusion.client.types.impl;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

@Immutable
@CommandSerialiser(spec = "credentials", valueType = Credentials.class)
public final class CredentialsSerialiser extends AbstractSerialiser<Credentials> {

    /**
     * Every Type value has a code, so build() does not throw; these codes are what reaches the
     * stream, so changing one changes how existing encoded data decodes.
     */
    private static final EnumConverter<Credentials.Type> TYPE_CONVERTER =
            new EnumConverter.Builder<>(Credentials.Type.class)
                    .bimap(0, Credentials.Type.NONE)
                    .bimap(1, Credentials.Type.PLAIN_PASSWORD)
                    .bimap(2, Credentials.Type.CUSTOM)
                    .build();

    @Override
    public void write(OutputStream out, Credentials value) throws IOException {
        EncodedDataCodec.writeByte(out, TYPE_CONVERTER.toByte(value.getType()));
        EncodedDataCodec.writeByteArray(out, value.toBytes());
    }

    @Override
    public Credentials readUnchecked(InputStream in) throws IOException {
        // A code with no mapping, such as 3, falls past the three-entry table, so fromByte throws
        // IllegalArgumentException before the bytes are read.
        Credentials.Type type = TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
        byte[] bytes = EncodedDataCodec.readByteArray(in);
        return new CredentialsImpl(type, bytes);
    }
}
