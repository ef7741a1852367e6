/*
 * Base for outbound handshakes that holds the server details and a scheduled pool used to time out
 * reads. readConnectionResponse decodes a connection response from a buffer in read mode. When the
 * bytes run short, it reads more from the channel under a timeout and decodes again from the same
 * start position.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.io.ByteSource;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The base class of outbound handshakes.
 */
public abstract class AbstractOutboundHandshake implements OutboundHandshake {

    /**
     * Server details.
     */
    private final ServerDetails serverDetails;

    /**
     * Background thread pool.
     */
    private final ScheduledExecutorService backgroundThreadPool;

    /**
     * Constructor.
     *
     * @param serverDetails server details
     * @param backgroundThreadPool background thread pool
     */
    protected AbstractOutboundHandshake(ServerDetails serverDetails, ScheduledExecutorService backgroundThreadPool) {
        this.serverDetails = serverDetails;
        this.backgroundThreadPool = backgroundThreadPool;
    }

    protected final ServerDetails getServerDetails() {
        return serverDetails;
    }

    protected final ConnectionResponse readConnectionResponse(
            ByteSource channel,
            ByteBuffer buffer,
            ByteBufferDeserialiser responseDeserialiser) throws IOException {

        // Each retry decodes again from this position, so bytes already read are parsed once more.
        // For example, if position 0 and limit 10 give too little data, a 6-byte read moves
        // position to 16, and the window becomes 0 to 16.
        int beginningOfData = buffer.position();
        while (true) {
            int endOfData = buffer.limit();
            // An empty buffer skips decoding and goes straight to reading.
            if (buffer.hasRemaining()) {
                final Object response = responseDeserialiser.read(buffer);
                if (ByteBufferDeserialiser.DeserialisationResult.decode(response) !=
                    ByteBufferDeserialiser.DeserialisationResult.INSUFFICIENT_DATA) {

                    final ConnectionResponse ret = (ConnectionResponse)
                        ByteBufferDeserialiser.DeserialisationResult.deserialisedValue(response);
                    // The response code is passed through checkSuccess before the response is
                    // returned.
                    ret.getCode().checkSuccess();
                    return ret;
                }
            }

            // Not enough data for the response yet; read more, closing the channel if the read times out
            final ScheduledFuture<?> future = backgroundThreadPool.schedule(
                    channel::close,
                    serverDetails.getConnectionTimeout(),
                    TimeUnit.MILLISECONDS);
            final int result;
            try {
                // New bytes are added after the existing data, not over it.
                buffer.position(endOfData);
                buffer.limit(buffer.capacity());
                result = channel.read(buffer);
            } finally {
                // Cancelling in finally removes the pending close whether the read returns or
                // throws.
                future.cancel(true);
            }

            if (result == -1) {
                throw new ConnectionException("EOF before response read");
            }

            buffer.limit(buffer.position());
            buffer.position(beginningOfData);
        }
    }
}
