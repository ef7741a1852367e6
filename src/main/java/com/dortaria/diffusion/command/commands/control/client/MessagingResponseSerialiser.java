/*
 * Converts a messaging response, made of a data type and the raw response bytes, to and from a
 * stream. Writing is split in two: writeHead emits only the data type's name, and getTail returns
 * the response bytes that follow that head. Reading expects the type name followed by a byte
 * array, and resolves the name through the injected DataTypes registry.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.TrailingBytesWriteSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Serialiser} for {@link MessagingResponse}.
 *
 */
@CommandSerialiser(spec = "messaging-response", valueType = MessagingResponse.class)
@Immutable
public final class MessagingResponseSerialiser
    extends AbstractSerialiser<MessagingResponse>
    implements TrailingBytesWriteSerialiser<MessagingResponse> {

    /**
     * Registry that readUnchecked uses to turn a type name back into a DataType.
     */
    private final DataTypes dataTypes;

    /**
     * Constructor.
     *
     * @param dataTypes {@link DataTypes}.
     */
    public MessagingResponseSerialiser(DataTypes dataTypes) {
        this.dataTypes = dataTypes;
    }

    @Override
    protected MessagingResponse readUnchecked(InputStream in) throws IOException {
        // The name comes first because writeHead emits it before the tail bytes.
        DataType<?> dataType = dataTypes.getByName(EncodedDataCodec.readString(in));
        // The remaining bytes are the response itself, wrapped as IBytes for the response object.
        IBytes response = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new MessagingResponse(dataType, response);
    }

    @Override
    public void writeHead(OutputStream out, MessagingResponse response) throws IOException {
        // Only the type name goes on the wire, so the reading side can rebuild the data type only
        // if the name is known to its own DataTypes.
        EncodedDataCodec.writeString(out, response.getDataType().getTypeName());
    }

    @Override
    public IBytes getTail(MessagingResponse response) {
        // The response bytes are handed back as they are, to be written after the head.
        return response.getResponse();
    }
}
