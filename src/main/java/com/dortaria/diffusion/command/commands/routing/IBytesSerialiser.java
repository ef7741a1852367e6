/*
 * Serialises an IBytes value as a 32-bit length followed by its raw bytes, and reads it back
 * through readByteArray.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The {@link IBytes} serialiser to be used when serialising and
 * deserialising {@link IBytes}s.
 */
@Immutable
@CommandSerialiser(
    spec = "i-bytes",
    valueType = IBytes.class
)
public final class IBytesSerialiser extends AbstractSerialiser<IBytes> {

    @Override
    public void write(OutputStream out, IBytes value) throws IOException {
        // The length prefix goes out before the content so a reader knows how many bytes follow;
        // an empty value writes a length of zero and no content.
        EncodedDataCodec.writeInt32(out, value.length());
        value.copyTo(out);
    }

    @Override
    protected IBytes readUnchecked(InputStream in) throws IOException {
        return IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
    }

}
