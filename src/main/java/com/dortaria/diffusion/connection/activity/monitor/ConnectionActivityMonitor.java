package com.dortaria.diffusion.connection.activity.monitor;

/**
 * A component that monitors the outgoing activity of a connection on the client
 * side.
 * <p>
 * A conversation is considered inactive if it doesn't receive a system ping
 * within a given period. When it becomes idle its corresponding connection is
 * disconnected.
 *
 */
public interface ConnectionActivityMonitor {

    /**
     * Callback method to be called whenever a system ping is received.
     */
    void onSystemPing();

    /**
     * Stops monitoring the connection.
     */
    void shutdown();
}
