package com.dortaria.diffusion.connection.activity.monitor;

import com.dortaria.diffusion.comms.connection.OutboundConnection;

/**
 * A component that monitors the activity of a Session on the client side.
 *
 */
public interface SessionActivityMonitor {
    /**
     * No-op implementation of this interface.
     */
    SessionActivityMonitor NOOP = new SessionActivityMonitor() {

        // Every callback ignores its input, so sessions without monitoring can share this
        // instance.
        @Override
        public void onNewConnection(OutboundConnection connection) {
            //nothing
        }

        @Override
        public void onConnectionClosed() {
            //nothing
        }

        @Override
        public void onSystemPing() {
            //nothing
        }
    };

    /**
     * Callback method to be called whenever a new connection is added.
     *
     * @param connection the connection
     */
    void onNewConnection(OutboundConnection connection);

    /**
     * Callback method to be called whenever the current connection is closed.
     */
    void onConnectionClosed();

    /**
     * Callback method to be called whenever a system ping is received.
     */
    void onSystemPing();
}
