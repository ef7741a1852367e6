// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: pings: answering the client's user pings, pinging a client, and the periodic system pings
// that keep a session with a non-zero ping period alive.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.commands.ping.PingService;
import com.dortaria.diffusion.command.services.definition.StandardServices;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pings. USER_PING from a client is answered at once (with the library's {@link PingService}).
 * {@link #ping} sends a USER_PING to a client. If the server has a system ping period, each session
 * is sent a SYSTEM_PING every period, which the client answers; a session that fails to answer is
 * left to the client's own idle check.
 */
public final class PingsService implements FeatureGroup {

    private static final Logger LOG = LoggerFactory.getLogger(PingsService.class);

    private StandInServer server;

    /** Per-session state. */
    private static final class Pinging {
        private final AtomicInteger systemPingsAnswered = new AtomicInteger();
        private volatile ScheduledFuture<?> task;
    }

    @Override
    public void register(StandInServer standInServer, Dispatcher dispatcher) {
        server = standInServer;
        dispatcher.register(StandardServices.USER_PING, new PingService<>());
    }

    @Override
    public void sessionOpened(StandInSession session) {
        final long period = server.getSystemPingPeriod();
        if (period > 0) {
            final Pinging pinging = session.attachment(Pinging.class, s -> new Pinging());
            pinging.task = server.getScheduler().scheduleAtFixedRate(
                () -> session.sendRequest(StandardServices.SYSTEM_PING, PingRequest.PING_REQUEST)
                    .whenComplete((response, failure) -> {
                        if (failure == null) {
                            pinging.systemPingsAnswered.incrementAndGet();
                        }
                        else {
                            LOG.debug("{} did not answer a system ping: {}", session, failure.toString());
                        }
                    }),
                period,
                period,
                TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void sessionClosed(StandInSession session) {
        final Pinging pinging = session.attachment(Pinging.class);
        if (pinging != null && pinging.task != null) {
            pinging.task.cancel(false);
        }
    }

    /**
     * Pings a client.
     *
     * @param session the session
     * @return completes with the client's response
     */
    public CompletableFuture<PingResponse> ping(StandInSession session) {
        return session.sendRequest(StandardServices.USER_PING, PingRequest.PING_REQUEST);
    }

    /**
     * @param session a session
     * @return the number of system pings the session has answered
     */
    public int getSystemPingsAnswered(StandInSession session) {
        final Pinging pinging = session.attachment(Pinging.class);
        return pinging == null ? 0 : pinging.systemPingsAnswered.get();
    }
}
