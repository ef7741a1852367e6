package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.comms.connection.OutboundHandshake;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Factory to create an outbound handshake for a client.
 */
@FunctionalInterface
public interface OutboundHandshakeFactory {

    /**
     * Create an outbound handshake.
     *
     * @param serverDetails - server to connect.
     * @param streamSize - maximum stream size.
     * @param timeoutExecutor - executor.
     * @return the handshake
     */
    OutboundHandshake create(final ServerDetails serverDetails,
                             final int streamSize,
                             final ScheduledExecutorService timeoutExecutor);

}
