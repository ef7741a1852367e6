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
 * of the message (read by the client's {@code ClientTopicMessage}).
 */
final class TopicValueMessage implements Message {

    private final int topicId;
    private final IBytes value;

    TopicValueMessage(int topicId, IBytes value) {
        this.topicId = topicId;
        this.value = value;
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
        buffer.put(MessageTypes.TOPIC_VALUE);
        buffer.putInt(topicId);
        value.copyTo(buffer);
    }

    @Override
    public void writeWithPollingHeader(OutputStream out, ConnectionInfo connectionInfo) throws IOException {
        if (connectionInfo.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_12_VERSION)) {
            IOUtils.writeIntBigEndian(out, bodySize());
            out.write(MessageTypes.TOPIC_VALUE);
        }
        else {
            out.write(MessageTypes.TOPIC_VALUE);
            IOUtils.writeIntBigEndian(out, bodySize());
        }
        IOUtils.writeIntBigEndian(out, topicId);
        value.copyTo(out);
    }

    @Override
    public String toString() {
        return "TOPIC_VALUE id=" + topicId + " " + value.length() + " bytes";
    }
}
