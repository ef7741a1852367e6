/*
 * Encodes a GatewayClientKey as two consecutive strings, type then id, and decodes them back; the
 * client and client list serialisers reuse it for their keys.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for gateway client keys.
 */
@Immutable
@CommandSerialiser(spec = "gateway-client-key", valueType = GatewayClientKey.class)
public final class GatewayClientKeySerialiser extends AbstractSerialiser<GatewayClientKey> {

    @Override
    public void write(OutputStream out, GatewayClientKey key) throws IOException {
        // Writing the parts as separate strings, rather than through toStringKey, means neither
        // part depends on the '#' separator to be split apart again.
        EncodedDataCodec.writeString(out, key.getType());
        EncodedDataCodec.writeString(out, key.getId());
    }

    @Override
    protected GatewayClientKey readUnchecked(InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the first string read becomes the type and
        // the second the id, matching write.
        return new GatewayClientKey(EncodedDataCodec.readString(in), EncodedDataCodec.readString(in));
    }
}
