/*
 * Encodes a filtered send request as a head of conversation id, filter, path and data type name,
 * with the request bytes supplied separately as the trailing part. Decoding reads the same fields
 * in the same order and then reads the request bytes as a byte array.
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for the send request.
 */
@Immutable
@CommandSerialiser(
    spec = "messaging-client-filter-send-request",
    valueType = MessagingClientFilterSendRequest.class)
public final class MessagingClientFilterSendRequestSerialiser
    extends AbstractSerialiser<MessagingClientFilterSendRequest>
    implements TrailingBytesWriteSerialiser<MessagingClientFilterSendRequest> {

    private final DataTypes dataTypes;
    /**
     * Encodes the correlation id that leads both the head and the read sequence.
     */
    private final ConversationIdSerialiser conversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param dataTypes                 data types factory
     * @param conversationIdSerialiser  The correlation id serialiser.
     */
    public MessagingClientFilterSendRequestSerialiser(
        DataTypes dataTypes,
        ConversationIdSerialiser conversationIdSerialiser) {
        this.dataTypes = dataTypes;
        this.conversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public MessagingClientFilterSendRequest readUnchecked(InputStream in) throws IOException {
        // The field order here must match writeHead exactly, because reordering either side
        // misaligns every later field.
        ConversationId cid = conversationIdSerialiser.read(in);
        String filter = EncodedDataCodec.readString(in);
        String path = EncodedDataCodec.readString(in);
        // The type travels by name, written with getTypeName and resolved back through the data
        // types registry on read.
        DataType<?> requestDataType = dataTypes.getByName(EncodedDataCodec.readString(in));
        // The request body is the last field read, matching getTail as the part that follows the
        // head.
        IBytes request = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));

        return new MessagingClientFilterSendRequest(
            cid,
            filter,
            path,
            requestDataType,
            request);
    }

    @Override
    public void writeHead(OutputStream out, MessagingClientFilterSendRequest request) throws IOException {
        conversationIdSerialiser.write(out, request.getConversationId());
        EncodedDataCodec.writeString(out, request.getFilter());
        EncodedDataCodec.writeString(out, request.getPath());
        EncodedDataCodec.writeString(out, request.getDataType().getTypeName());
    }

    /**
     * Supplies the request bytes as the tail. writeHead leaves them out, and readUnchecked expects
     * them immediately after the type name.
     */
    @Override
    public IBytes getTail(MessagingClientFilterSendRequest request) {
        return request.getRequest();
    }
}
