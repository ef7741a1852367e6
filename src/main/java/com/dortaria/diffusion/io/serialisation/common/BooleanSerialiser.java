/*
 * Encodes a Boolean as one byte, 1 for true and 0 for false, and decodes it back through the
 * readUnchecked hook. The inherited final read method wraps any runtime exception from that hook
 * in an IOException. A null Boolean fails with a NullPointerException when it is unboxed in write.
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
 * A (de)serialiser for {@link Boolean} objects.
 * <p>
 * Boolean format:
 * <dl><dt>byte 0</dt><dd>=> FALSE</dd></dl>
 * <dl><dt>byte 1</dt><dd>=> TRUE</dd></dl>
 *
 */
@Immutable
@CommandSerialiser(spec = "boolean", valueType = Boolean.class)
public final class BooleanSerialiser extends AbstractSerialiser<Boolean> {

    private static final byte TRUE = 1;
    private static final byte FALSE = 0;

    @Override
    public Boolean readUnchecked(InputStream input) throws IOException {
        final byte val = EncodedDataCodec.readByte(input);
        switch (val) {
        case FALSE:
            return Boolean.FALSE;
        case TRUE:
            return Boolean.TRUE;
        default:
            // Any byte other than 0 or 1, such as 2, is rejected rather than read as true, so a
            // misaligned stream fails at once.
            throw new IOException("Expected Boolean serialisation but got " + val);
        }
    }

    @Override
    public void write(OutputStream out, Boolean bool) throws IOException {
        EncodedDataCodec.writeByte(out, bool ? TRUE : FALSE);
    }
}
