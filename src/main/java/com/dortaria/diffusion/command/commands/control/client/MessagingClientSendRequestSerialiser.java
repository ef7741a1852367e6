/*
 * Encodes a request to send a message to one client session as a head of session id, path and data
 * type name, with the request bytes as the trailing part. Decoding reads those fields in order and
 * the bytes last. Unlike the filter and forward requests, it carries no conversation id.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.TrailingBytesWriteSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for the send request.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "messaging-client-send-request",
    valueType = MessagingClientSendRequest.class)
public final class MessagingClientSendRequestSerialiser
    extends AbstractSerialiser<MessagingClientSendRequest>
    implements TrailingBytesWriteSerialiser<MessagingClientSendRequest> {

    /**
     * Writes and reads the target session identifier, which is the first field of the encoding.
     */
    private final SessionIdSerialiser sessionSerialiser;
    private final DataTypes dataTypes;

    /**
     * Constructor.
     *
     * @param sessionSerialiser The session serialiser.
     * @param dataTypes         The data types factory.
     */
    public MessagingClientSendRequestSerialiser(
        SessionIdSerialiser sessionSerialiser,
        DataTypes dataTypes) {
        this.sessionSerialiser = sessionSerialiser;
        this.dataTypes = dataTypes;
    }

    @Override
    public MessagingClientSendRequest readUnchecked(InputStream in) throws IOException {
        InternalSessionId session = sessionSerialiser.read(in);
        String path = EncodedDataCodec.readString(in);
        // The data type name that writeHead wrote with getTypeName is resolved back to a DataType
        // through the registry.
        DataType<?> requestDataType = dataTypes.getByName(EncodedDataCodec.readString(in));
        IBytes request = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));

        // The decoded request can become a MessagingSendRequest through asMessagingSendRequest,
        // which keeps the path, type and bytes but drops the session id.
        return new MessagingClientSendRequest(
            session,
            path,
            requestDataType,
            request);
    }

    @Override
    public void writeHead(OutputStream out, MessagingClientSendRequest request) throws IOException {
        sessionSerialiser.write(out, request.getSessionId());
        EncodedDataCodec.writeString(out, request.getPath());
        EncodedDataCodec.writeString(out, request.getRequestDataType().getTypeName());
    }

    /**
     * Supplies the request bytes as the tail. writeHead omits them, and readUnchecked reads them
     * straight after the type name.
     */
    @Override
    public IBytes getTail(MessagingClientSendRequest request) {
        return request.getRequest();
    }
}
