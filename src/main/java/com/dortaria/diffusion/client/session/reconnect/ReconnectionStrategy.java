package com.dortaria.diffusion.client.session.reconnect;

/**
 * This interface may be implemented in order to control the thread
 * used to perform a reconnection attempt to the Diffusion system.
 */
public interface ReconnectionStrategy {

    /**
     * This method will be called in a separate reconnect thread when
     * a reconnection attempt to the Diffusion system is to be made.
     *
     * This method is expected to block the reconnect thread,
     * until one of the supplied {@link ReconnectionAttempt}
     * methods is called.
     *
     * @param attempt an attempt reconnect
     */
    public void performReconnection(ReconnectionAttempt attempt);

    /**
     * An attempt to reconnect session whose state has been lost from the
     * Diffusion system but whose session state may be recommenced.
     *
     * Depending on the nature of the Diffusion system that
     * the session was previously connected to, the reconnection attempt
     * may fail because the session state is no longer available.
     */
    public interface ReconnectionAttempt {

        /**
         * Starts the reconnection attempt.
         */
        public void start();

        /**
         * Abort the reconnection attempt.
         */
        public void abort();
    }
}
