/*
 * Serialises a messaging send request as a path string, a data type name string and the request
 * bytes. Writing is split into writeHead and getTail, so the head strings are encoded here and the
 * request bytes are handed back separately as the tail. readUnchecked reads the path, the type
 * name and then a byte array, in that order, from a single stream.
 */
package com.dortaria.diffusion.command.commands.send;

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
 * Serialiser for {@link MessagingSendRequest}.
 * <p>
 * The head holds the path and the data type name; the request bytes follow
 * as the tail.
 **/
@Immutable
@CommandSerialiser(
    spec = "messaging-send-request",
    valueType = MessagingSendRequest.class)
public final class MessagingSendRequestSerialiser
    extends AbstractSerialiser<MessagingSendRequest>
    implements TrailingBytesWriteSerialiser<MessagingSendRequest> {

    /**
     * This registry is used only when reading, to turn a type name back into a DataType.
     */
    private final DataTypes dataTypes;

    /**
     * Constructor.
     *
     * @param dataTypes The data types supported.
     */
    public MessagingSendRequestSerialiser(DataTypes dataTypes) {
        this.dataTypes = dataTypes;
    }

    @Override
    protected MessagingSendRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        // The data type travels by name and is resolved through the injected DataTypes registry.
        // Any name that writeHead emits must therefore be one that getByName recognises.
        final DataType<?> dataType = dataTypes.getByName(EncodedDataCodec.readString(in));
        final IBytes request = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));

        return new MessagingSendRequest(path, dataType, request);
    }

    @Override
    public void writeHead(OutputStream out, MessagingSendRequest request) throws IOException {
        EncodedDataCodec.writeString(out, request.getPath());
        EncodedDataCodec.writeString(out, request.getDataType().getTypeName());
    }

    @Override
    public IBytes getTail(MessagingSendRequest request) {
        // The request bytes are returned exactly as the request holds them; no encoding is applied
        // here.
        return request.getRequest();
    }
}
