package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.threads.InboundThreadOnly;

/**
 * Outbound connection callbacks.
 *
 */
public interface OutboundConnectionCallbacks {
    /**
     * Traffic stopped.
     *
     */
    @InboundThreadOnly
    void onLost();


    /**
     * Connection closed.
     *
     */
    void onClosed();


    /**
     * The client has sent a message larger value than the pre-configured
     * maximum allowed message size for the client type. The client is
     * considered to be in an invalid state and so a closure request is made.
     */
    void onMaximumMessageSizeExceeded();

}
