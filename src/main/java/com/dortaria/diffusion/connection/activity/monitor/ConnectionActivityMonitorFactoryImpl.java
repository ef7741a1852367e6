/*
 * Builds idle watchdogs for client connections. create reads the connection's system ping period
 * and multiplies it by a factor from a system property. It returns a monitor that schedules a
 * DisconnectTask on the shared background pool after that many milliseconds. Each onSystemPing
 * cancels the pending task and schedules a new one, so the connection is closed only when no ping
 * arrives within the timeout. shutdown cancels the pending task and clears it, after which pings
 * no longer reschedule.
 */
package com.dortaria.diffusion.connection.activity.monitor;

import com.dortaria.diffusion.comms.connection.OutboundConnection;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of the {@link ConnectionActivityMonitorFactory} interface.
 *
 */
@ThreadSafe
public final class ConnectionActivityMonitorFactoryImpl
    implements ConnectionActivityMonitorFactory {

    /**
     * Read once at class load and defaults to 2.0, so a ping period of 5000 ms gives a 10000 ms
     * timeout. A non-numeric value makes parseDouble throw during class initialisation.
     */
    private static final double MONITOR_TIMEOUT_FACTOR = Double.parseDouble(
        System.getProperty("diffusion.activity.monitor.timeout.factor", "2.0"));

    private static final Logger LOG = I18nLogger.getLogger(ConnectionActivityMonitorFactoryImpl.class);

    static {
        // Rejects factors below 1.0, so the timeout is never shorter than the ping period.
        // Throwing from the static block makes the class fail to initialise.
        if (MONITOR_TIMEOUT_FACTOR < 1.0) {
            throw new IllegalStateException(
                "The diffusion.activity.monitor.timeout.factor system property must be greater than 1"
            );
        }
    }

    private final CommonThreadPools commonThreadPools;

    /**
     * Constructor.
     *
     * @param commonThreadPools the {@link CommonThreadPools}
     */
    public ConnectionActivityMonitorFactoryImpl(CommonThreadPools commonThreadPools) {
        this.commonThreadPools = commonThreadPools;
    }

    @Override
    public ConnectionActivityMonitor create(OutboundConnection outboundConnection) {
        final long systemPingPeriod = outboundConnection.getResponse().getSystemPingPeriod();
        assert systemPingPeriod > 0 : "Only connections with a system ping should be monitored";

        // The cast truncates toward zero: a 3333 ms period with factor 1.5 gives 4999.5, stored as
        // 4999.
        final long pingTimeout = (long) (systemPingPeriod * MONITOR_TIMEOUT_FACTOR);

        // One task instance is reused for every reschedule, since it holds only the connection.
        final DisconnectTask idleTask = new DisconnectTask(outboundConnection);

        return new ConnectionActivityMonitorImpl(pingTimeout, idleTask);
    }

    @ThreadSafe
    private final class ConnectionActivityMonitorImpl implements ConnectionActivityMonitor {

        private final long pingTimeout;
        private final DisconnectTask idleTask;
        @GuardedBy("this")
        private Future<?> currentTask;

        private ConnectionActivityMonitorImpl(long pingTimeout, DisconnectTask idleTask) {
            this.pingTimeout = pingTimeout;
            this.idleTask = idleTask;
            // Scheduling in the constructor starts the countdown at once, before the first ping
            // arrives, so a connection that never pings is still closed.
            currentTask = commonThreadPools.getBackgroundThreadPool()
                .schedule(idleTask, pingTimeout, TimeUnit.MILLISECONDS);
            LOG.debug("Connection activity monitor for {} was created", idleTask.outboundConnection);
        }

        @Override
        public void onSystemPing() {
            synchronized (this) {
                // A null task means shutdown has already run, and skipping here stops a late ping
                // from restarting the countdown.
                if (currentTask != null) {
                    // cancel(false) lets a disconnect that has already started run to completion
                    // instead of interrupting it.
                    currentTask.cancel(false);
                    currentTask = commonThreadPools.getBackgroundThreadPool()
                        .schedule(idleTask, pingTimeout, TimeUnit.MILLISECONDS);
                }
            }
        }

        @Override
        public void shutdown() {
            synchronized (this) {
                currentTask.cancel(false);
                LOG.debug("Connection activity monitor for {} was shutdown", idleTask.outboundConnection);
                // onSystemPing checks this null to stop rescheduling after shutdown.
                currentTask = null;
            }
        }
    }

    @ThreadSafe
    private static final class DisconnectTask implements Runnable {

        private final OutboundConnection outboundConnection;

        private DisconnectTask(OutboundConnection outboundConnection) {
            this.outboundConnection = outboundConnection;
        }

        @Override
        public void run() {
            // Runs on a background pool thread once a full timeout passes without a ping being
            // rescheduled.
            LOG.warn("IDLE_CONNECTION_CLOSE", outboundConnection);
            outboundConnection.closeConnection(MessageChannelClosedReason.IDLE_CONNECTION, null);
        }
    }
}
