/*
 * Keeps at most one connection monitor per session. onNewConnection creates a monitor through the
 * factory only when the connection's response has a positive system ping period. onSystemPing
 * forwards to that monitor, and onConnectionClosed shuts it down and drops it. The volatile field
 * lets these callbacks run on different threads. onConnectionClosed and onSystemPing read the
 * field once into a local, so a concurrent clear cannot null it between the check and the call.
 */
package com.dortaria.diffusion.connection.activity.monitor;

import com.dortaria.diffusion.comms.connection.OutboundConnection;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link SessionActivityMonitor} interface.
 *
 */
@ThreadSafe
public final class SessionActivityMonitorImpl implements SessionActivityMonitor {

    private final ConnectionActivityMonitorFactory connectionActivityMonitorFactory;
    private volatile ConnectionActivityMonitor currentConnectionMonitor;

    /**
     * Constructor.
     *
     * @param connectionActivityMonitorFactory the {@link ConnectionActivityMonitorFactory}
     */
    public SessionActivityMonitorImpl(ConnectionActivityMonitorFactory connectionActivityMonitorFactory) {
        this.connectionActivityMonitorFactory = connectionActivityMonitorFactory;
    }

    @Override
    public void onNewConnection(OutboundConnection outboundConnection) {
        ConnectionResponse connectionResponse = outboundConnection.getResponse();

        // A period of zero or less means no pings are expected, so no monitor is created and the
        // field keeps whatever it held before.
        if (connectionResponse.getSystemPingPeriod() > 0) {
            currentConnectionMonitor = connectionActivityMonitorFactory.create(outboundConnection);
        }
    }

    @Override
    public void onConnectionClosed() {
        final ConnectionActivityMonitor connectionMonitor = currentConnectionMonitor;
        if (connectionMonitor != null) {
            connectionMonitor.shutdown();
            currentConnectionMonitor = null;
        }
    }

    @Override
    public void onSystemPing() {
        final ConnectionActivityMonitor connectionMonitor = currentConnectionMonitor;
        if (connectionMonitor != null) {
            connectionMonitor.onSystemPing();
        }
    }
}
