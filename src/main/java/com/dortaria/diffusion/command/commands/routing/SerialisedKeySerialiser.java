/*
 * Encodes a serialised key as a single byte identifying its type followed by its name as a string,
 * using a fixed two-way table between byte codes and type constants.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.routing.SerialisedKey.Type;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link SerialisedKey} {@link Serialiser}.
 */
@Immutable
@CommandSerialiser(
    spec = "serialised-key",
    valueType = SerialisedKey.class
)
public final class SerialisedKeySerialiser extends AbstractSerialiser<SerialisedKey> {

    /**
     * Explicit codes 0 through 6 cover each of the seven types, so the encoded value does not
     * follow enum declaration order; a new type needs its own entry here, and an existing code
     * must keep its meaning for readers to decode it.
     */
    private static final EnumConverter<Type> TYPE_CONVERTER =
        new EnumConverter.Builder<Type>(Type.class)
            .bimap((byte) 0, Type.SECURITY_STORE)
            .bimap((byte) 1, Type.TOPIC_VIEW)
            .bimap((byte) 2, Type.SESSION_METRIC_COLLECTOR)
            .bimap((byte) 3, Type.TOPIC_METRIC_COLLECTOR)
            .bimap((byte) 4, Type.SECURITY_STORE_UPDATE)
            .bimap((byte) 5, Type.REMOTE_SERVER)
            .bimap((byte) 6, Type.GATEWAY_CLIENT)
            .build();

    @Override
    public void write(OutputStream out, SerialisedKey value) throws IOException {
        EncodedDataCodec.writeByte(out, TYPE_CONVERTER.toByte(value.getType()));
        EncodedDataCodec.writeString(out, value.getName());
    }

    @Override
    protected SerialisedKey readUnchecked(InputStream in) throws IOException {
        // Type byte first, then name, mirroring write.
        return new SerialisedKey(
            TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in)),
            EncodedDataCodec.readString(in));
    }

}
