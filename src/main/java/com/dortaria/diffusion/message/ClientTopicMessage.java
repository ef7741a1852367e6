package com.dortaria.diffusion.message;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.content.encoding.ZlibCompression;
import com.dortaria.diffusion.io.bytes.ByteBufferIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;

import net.jcip.annotations.Immutable;

/**
 * A received topic message carrying a topic ID and a body.
 */
@Immutable
public final class ClientTopicMessage implements Message {

    private static final boolean DISABLE_DECOMPRESSION = Boolean.getBoolean("diffusion.disabledecompression");

    private final IBytes data;
    private final int topicId;
    private final byte messageType;

    /**
     * <p>Parse a topic message from a byte buffer.</p>
     *
     * <p>The remaining contents of the byte buffer are consumed.</p>
     *
     * @param messageType the message type.
     * @param encoding the message encoding.
     * @param source the byte buffer.
     * @return the message.
     * @throws ParseMessageException if the compressed data was found to be
     *         invalid.
     */
    public static ClientTopicMessage parse(byte messageType, MessageEncoding encoding, ByteBuffer source)
        throws ParseMessageException {
        // Consumes the 4-byte topic ID before the body. The buffer must hold at least 4 remaining
        // bytes.
        int topicId = source.getInt();
        IBytes data;

        // Compressed bodies are copied out and decompressed, so the result does not share the
        // source buffer.
        if (encoding == MessageEncoding.ZLIB && !DISABLE_DECOMPRESSION) {
            byte[] bytes = new byte[source.remaining()];
            source.get(bytes);

            try {
                data = ZlibCompression
                    .forThread()
                    .decompress(bytes, 0, bytes.length)
                    .toIBytes();
            }
            catch (DataFormatException e) {
                // Corrupt zlib data is reported as a parse failure, not a runtime error.
                throw new ParseMessageException("Failed to decompress message", e);
            }
        }
        else {
            // The uncompressed body shares the source buffer, which getBodyShared exposes. Moving
            // the position to the limit marks the remainder consumed, as parse promises.
            data = ByteBufferIBytes.wrapBuffer(source);
            source.position(source.limit());
        }

        return new ClientTopicMessage(messageType, topicId, data);
    }

    private ClientTopicMessage(byte messageType, int topicId, IBytes data) {
        this.messageType = messageType;
        this.topicId = topicId;
        this.data = data;
    }

    /**
     * @return the message type.
     */
    public byte getMessageType() {
        return messageType;
    }

    /**
     * @return the topic ID.
     */
    public int getTopicId() {
        return topicId;
    }

    @Override
    public int bodySize() {
        // For compressed messages this is the decompressed length, not the size received.
        return data.length();
    }

    @Override
    public int size(ConnectionInfo connectionInfo) {
        return bodySize();
    }

    @Override
    public void write(ByteBuffer buffer, ConnectionInfo connectionInfo) {
        // This class is only ever parsed from input and is never written out.
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeWithPollingHeader(OutputStream out, ConnectionInfo connectionInfo) {
        throw new UnsupportedOperationException();
    }

    /**
     * <p>Returns the body of this message as a {@link IBytes}.</p>
     *
     * <p>Note that the {@link IBytes} may be backed by a buffer held elsewhere
     * so the contents could change in the future and the caller must
     * coordinate such changes appropriately.</p>
     *
     * @return a shared or disconnected reference to the contents of this
     *         message.
     */
    public IBytes getBodyShared() {
        return data;
    }

    /**
     * <p>Returns a copy of the body of this message as a {@link IBytes}.</p>
     *
     * <p>Note that the {@link IBytes} is guaranteed to represent this
     * message's content even if the underlying buffer is changed.</p>
     *
     * @return a copy of the body.
     */
    public IBytes getBody() {
        // Copies the bytes so later changes to a shared source buffer do not affect the result.
        return IBytes.toIBytes(data.toByteArray());
    }

    @Override
    public String toString() {
        IBytes bytes = this.data;
        StringBuilder sb = new StringBuilder(256);
        sb.append(MessageTypes.getMessageTypeName(messageType));
        sb.append(' ');
        sb.append(bytes.length());
        final int maximumBytes = 100;
        sb.append(" bytes [");
        // Only the first 100 bytes are rendered as hex, and the trailing "..." marks truncation.
        bytes.appendHex(sb, maximumBytes);
        if (bytes.length() > maximumBytes) {
            sb.append("] ...");
        }
        else {
            sb.append(']');
        }
        return sb.toString();
    }
}
