// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: the topic value message (type 4) that carries a topic's value to a subscribed client.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageTypes;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A topic value sent to a client: the 4-byte big-endian topic id, then the value bytes to the end
 * of the message (read by the client's {@code ClientTopicMessage}). A TOPIC_DELTA has the same
 * layout with a binary delta to the value the client has in place of the value.
 */
final class TopicValueMessage implements Message {

    private final byte type;
    private final int topicId;
    private final IBytes value;

    TopicValueMessage(int topicId, IBytes value) {
        this(MessageTypes.TOPIC_VALUE, topicId, value);
    }

    private TopicValueMessage(byte type, int topicId, IBytes value) {
        this.type = type;
        this.topicId = topicId;
        this.value = value;
    }

    /** A TOPIC_DELTA message carrying a binary delta. */
    static TopicValueMessage delta(int topicId, IBytes delta) {
        return new TopicValueMessage(MessageTypes.TOPIC_DELTA, topicId, delta);
    }

    @Override
    public int bodySize() {
        return 4 + value.length();
    }

    @Override
    public int size(ConnectionInfo connectionInfo) {
        return bodySize();
    }

    @Override
    public void write(ByteBuffer buffer, ConnectionInfo connectionInfo) {
        buffer.put(type);
        buffer.putInt(topicId);
        value.copyTo(buffer);
    }

    @Override
    public void writeWithPollingHeader(OutputStream out, ConnectionInfo connectionInfo) throws IOException {
        if (connectionInfo.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_12_VERSION)) {
            IOUtils.writeIntBigEndian(out, bodySize());
            out.write(type);
        }
        else {
            out.write(type);
            IOUtils.writeIntBigEndian(out, bodySize());
        }
        IOUtils.writeIntBigEndian(out, topicId);
        value.copyTo(out);
    }

    @Override
    public String toString() {
        return (type == MessageTypes.TOPIC_VALUE ? "TOPIC_VALUE" : "TOPIC_DELTA") + " id=" + topicId + " " + value.length() + " bytes";
    }
}
