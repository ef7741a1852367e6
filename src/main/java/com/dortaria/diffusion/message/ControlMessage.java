/*
 * Gives payload-free messages a fixed wire form: only the type byte goes into a buffer, and the
 * polling form adds a four-byte big-endian zero size whose position depends on the protocol
 * version. Subclasses supply just the type byte.
 */
package com.dortaria.diffusion.message;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Base class for messages that have no payload.
 */
public abstract class ControlMessage implements Message {

    /**
     * Returns the message type byte.
     *
     * @return the message type byte.
     */
    public abstract byte getMessageType();

    @Override
    public final int bodySize() {
        return 0;
    }

    @Override
    public final int size(ConnectionInfo connectionInfo) {
        return 0;
    }

    @Override
    public final void write(ByteBuffer buffer, ConnectionInfo connectionInfo) {
        // Only the type byte goes into the buffer; no length header follows.
        buffer.put(getMessageType());
    }

    @Override
    public final void writeWithPollingHeader(OutputStream out, ConnectionInfo connectionInfo) throws IOException {
        // Protocol 12 and later expect the size before the type, while older connections expect
        // the type first.
        if (connectionInfo.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_12_VERSION)) {
            // Message size and type
            IOUtils.writeIntBigEndian(out, 0);
            out.write(getMessageType());
        }
        else {
            // Message type and size
            out.write(getMessageType());
            IOUtils.writeIntBigEndian(out, 0);
        }
    }

    @Override
    public final String toString() {
        return MessageTypes.getMessageTypeName(getMessageType());
    }
}
