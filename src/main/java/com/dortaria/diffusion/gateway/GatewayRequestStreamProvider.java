package com.dortaria.diffusion.gateway;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Manages {@link Gateway.RequestStream}.
 *
 */
@ThreadSafe
public final class GatewayRequestStreamProvider {

    /**
     * The {@link Gateway.RequestStream}.
     */
    @GuardedBy("this")
    private Gateway.RequestStream theRequestStream = null;


    /**
     * Constructor.
     */
    public GatewayRequestStreamProvider() {
    }


    /**
     * Get the {@link Gateway.RequestStream}.
     *
     * @return The {@link Gateway.RequestStream}
     */
    public synchronized Gateway.RequestStream getRequestStream() {
        // Synchronized so the stream set on one thread is seen by request threads. Returns null
        // until a stream is set or after the session closes.
        return theRequestStream;
    }


    /**
     * Record the {@link Gateway.RequestStream}.
     *
     * @param requestStream The {@link Gateway.RequestStream}
     */
    public synchronized void setRequestStream(Gateway.RequestStream requestStream) {
        // Null is accepted and clears the stream.
        theRequestStream = requestStream;
    }
}
