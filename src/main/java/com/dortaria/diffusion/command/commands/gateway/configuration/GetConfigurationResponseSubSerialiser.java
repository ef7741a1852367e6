/*
 * Encodes a configuration response as three fields in a fixed order: one byte for the schema type,
 * then the schema string, then the configuration string. Reading rebuilds a response from those
 * fields in the same order.
 */
package com.dortaria.diffusion.command.commands.gateway.configuration;

import com.dortaria.diffusion.command.commands.gateway.GatewayResponseSubSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link GatewayResponseSubSerialiser} implementation
 * for {@link GetConfigurationResponse}s.
 */
@Immutable
public final class GetConfigurationResponseSubSerialiser extends GatewayResponseSubSerialiser<GetConfigurationResponse> {

    @Override
    protected GetConfigurationResponse readUnchecked(
        InputStream in) throws IOException {

        // Java evaluates constructor arguments left to right. That matches the write order: the
        // schema type byte first, then the schema, then the configuration.
        return new GetConfigurationResponse(
            SchemaTypeConverter.fromByte(EncodedDataCodec.readByte(in)),
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readString(in)
        );
    }

    @Override
    public void write(
        OutputStream out,
        GetConfigurationResponse value) throws IOException {

        // This order must stay the same as in readUnchecked, or the two strings would be read into
        // the wrong fields.
        EncodedDataCodec.writeByte(out, SchemaTypeConverter.toByte(value.getSchemaType()));
        EncodedDataCodec.writeString(out, value.getSchema());
        EncodedDataCodec.writeString(out, value.getConfiguration());
    }

}
