package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.session.SessionSecurityException;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;

import java.io.IOException;
import java.util.List;

/**
 * Factory for outbound connections.
 *
 */
public interface OutboundConnectionFactory {
    /**
     * Construct and attempt to establish a connection.
     * @param serverDetailsList
     *            the list of server details to use.
     * @param connectionRequest
     *            the connection request to send.
     * @param cascadeEventListener
     *            a listener to be called during a cascade connection process.
     * @return a pending connection.
     * @throws IOException if an exception occurs during the execution of the
     *         underlying cascade process.
     */
    PendingConnection connectMessageChannel(
                List<ServerDetails> serverDetailsList,
                ConnectionRequest connectionRequest,
                CascadeEventListener cascadeEventListener)
        throws IOException, SessionSecurityException;

    /**
     * A connection in the process of being established.
     *
     */
    interface PendingConnection {

        /**
         * @return the connection response.
         */
        ConnectionResponse getResponse();

        /**
         * Construct an outbound connection instance.
         *
         * @param configuration
         *            the outbound queue configuration to use.
         * @param recoveryBufferSize
         *            the number of sent messages kept for recovery after a reconnection.
         * @param callbacks
         *            the outbound connection callbacks to use.
         * @param messageHandler
         *            the message handler to pass incoming messages to.
         * @param threadMonitor
         *            the thread monitor to use.
         * @return the outbound connection.
         */
        OutboundConnection createConnection(
                OutboundQueueConfiguration configuration,
                int recoveryBufferSize,
                OutboundConnectionCallbacks callbacks,
                OutboundConnectionMessageHandler messageHandler,
                Object threadMonitor);
    }
}
