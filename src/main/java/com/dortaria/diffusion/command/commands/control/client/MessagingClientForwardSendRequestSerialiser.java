/*
 * Encodes a request to forward a message to another client session. The head holds the
 * conversation id, target session id, path, the requester's session properties and the data type
 * name, and the request bytes form the tail. Reading consumes the same sequence and rebuilds the
 * request with the package-private constructor so the conversation id is kept.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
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
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for the send request.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "messaging-client-forward-send-request",
    valueType = MessagingClientForwardSendRequest.class)
public final class MessagingClientForwardSendRequestSerialiser
    extends AbstractSerialiser<MessagingClientForwardSendRequest>
    implements TrailingBytesWriteSerialiser<MessagingClientForwardSendRequest> {

    private final ConversationIdSerialiser conversationIdSerialiser;
    private final SessionIdSerialiser sessionIdSerialiser;
    private final DataTypes dataTypes;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser  The correlation id serialiser.
     * @param sessionIdSerialiser       The session id serialiser.
     * @param dataTypes                 The data types registry.
     */
    public MessagingClientForwardSendRequestSerialiser(
        ConversationIdSerialiser conversationIdSerialiser,
        SessionIdSerialiser sessionIdSerialiser,
        DataTypes dataTypes) {
        this.conversationIdSerialiser = conversationIdSerialiser;
        this.sessionIdSerialiser = sessionIdSerialiser;
        this.dataTypes = dataTypes;
    }

    /**
     * Each read must stay in writeHead's order; swapping the path and the property map, for
     * example, would make the map decoder consume the path's bytes.
     */
    @Override
    protected MessagingClientForwardSendRequest readUnchecked(InputStream in) throws IOException {
        ConversationId cid = conversationIdSerialiser.read(in);
        InternalSessionId sessionId = sessionIdSerialiser.read(in);
        String path = EncodedDataCodec.readString(in);
        Map<String, String> sessionProperties = readStringMap(in);
        // Here the data type name comes after the property map, unlike the other send requests,
        // where it follows the path directly.
        DataType<?> dataType = dataTypes.getByName(EncodedDataCodec.readString(in));
        IBytes request = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));

        // The six-argument constructor is used because the public one sets the conversation id to
        // null, which would lose the id just read.
        return new MessagingClientForwardSendRequest(
            sessionId,
            path,
            dataType,
            request,
            sessionProperties,
            cid);
    }

    @Override
    public void writeHead(OutputStream out, MessagingClientForwardSendRequest request) throws IOException {
        // getContext supplies the conversation id held by the AbstractContextInjectable base,
        // which is the value the constructor passed to super.
        conversationIdSerialiser.write(out, request.getContext());
        sessionIdSerialiser.write(out, request.getSessionId());
        EncodedDataCodec.writeString(out, request.getPath());
        writeStringMap(out, request.getSessionProperties());
        EncodedDataCodec.writeString(out, request.getDataType().getTypeName());
    }

    @Override
    public IBytes getTail(MessagingClientForwardSendRequest request) {
        // The request bytes form the tail, which readUnchecked reads back with readByteArray after
        // the type name.
        return request.getRequest();
    }
}
