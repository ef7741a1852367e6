package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannelClosedReason;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Connection that sends data to the server.
 *
 */
public interface OutboundConnection {

    /**
     * @return the connection response from the server.
     */
    ConnectionResponse getResponse();

    /**
     * Permanently close the connection.
     */
    void close();

    /**
     * Forcibly close the connection.
     */
    void abort();

    /**
     * Issue a disconnection command specifying the reason.
     *
     * @param disconnectReason
     *            the reason why the connection was disconnected.
     * @param cause
     *            the cause.
     */
    void closeConnection(MessageChannelClosedReason disconnectReason,
        Throwable cause);

    /**
     * Send a message to the server.
     *
     * @param message
     *            the message to send.
     */
    void sendMessage(Message message);

    /**
     * Buffers from the current channel and sends them on a new channel.
     *
     * @param callback
     *            receives the connection response.
     * @throws IOException
     *            if the reconnection fails.
     */
    void reconnect(Consumer<ConnectionResponse> callback) throws IOException;
}
