package com.dortaria.diffusion.connection.activity.monitor;

import com.dortaria.diffusion.comms.connection.OutboundConnection;

/**
 * A factory for creating {@link ConnectionActivityMonitor} instances.
 *
 */
public interface ConnectionActivityMonitorFactory {

    /**
     * Callers are expected to pass only connections whose response has a positive system ping
     * period.
     */
    ConnectionActivityMonitor create(OutboundConnection outboundConnection);
}
