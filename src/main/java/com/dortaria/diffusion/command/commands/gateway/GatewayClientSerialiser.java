/*
 * Encodes a GatewayClient as its key, a schema-type byte, the schema string and the configuration
 * string, in that fixed order, and decodes the four fields back in the same order.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.gateway.configuration.SchemaTypeConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for gateway clients.
 */
@Immutable
@CommandSerialiser(spec = "gateway-client", valueType = GatewayClient.class)
public final class GatewayClientSerialiser extends AbstractSerialiser<GatewayClient> {
    private final GatewayClientKeySerialiser theKeySerialiser;

    /**
     * Constructor.
     *
     * @param keySerialiser client key serialiser
     */
    public GatewayClientSerialiser(GatewayClientKeySerialiser keySerialiser) {
        theKeySerialiser = keySerialiser;
    }

    @Override
    public void write(OutputStream out, GatewayClient client) throws IOException {
        theKeySerialiser.write(out, client.getKey());
        // The schema type goes on the wire as a single byte mapped by SchemaTypeConverter, and
        // fromByte reverses that mapping when reading.
        EncodedDataCodec.writeByte(out, SchemaTypeConverter.toByte(client.getSchemaType()));
        EncodedDataCodec.writeString(out, client.getSchema());
        EncodedDataCodec.writeString(out, client.getConfiguration());
    }

    @Override
    protected GatewayClient readUnchecked(InputStream in) throws IOException {
        // Arguments are evaluated left to right in Java, so these reads run in the same sequence
        // as the writes in write; reordering the constructor parameters would break decoding.
        return new GatewayClient(
                theKeySerialiser.read(in),
                SchemaTypeConverter.fromByte(EncodedDataCodec.readByte(in)),
                EncodedDataCodec.readString(in),
                EncodedDataCodec.readString(in));
    }
}
