package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.threads.InboundThreadOnly;

/**
 * Handles the messages received by an {@link OutboundConnection}.
 */
public interface OutboundConnectionMessageHandler {

    /**
     * Handle a message received from the server.
     *
     * @param message the message
     * @param connection the connection that received the message
     * @throws ParseMessageException if the message cannot be handled
     */
    @InboundThreadOnly
    void handleMessage(Message message, OutboundConnection connection) throws ParseMessageException;
}
