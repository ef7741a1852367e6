/*
 * Measures round trips to the server by sending a ping request through one service reference and
 * timing it with a Stopwatch started just before the send. The future-based call and the
 * context-callback call both build a PingDetailsImpl from the stopwatch's start time and the time
 * elapsed when the response is handled. The plain-callback call reuses the context path by passing
 * the callback itself as the context to one shared stateless adapter.
 */
package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.features.Pings;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.time.Stopwatch;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation for the {@link Pings} interface.
 */
@Immutable
public final class PingsImpl extends AbstractFeature implements Pings {

    /**
     * Default adapter for pings
     */
    private static final PingContextCallback<PingCallback> PING_CONTEXT_CALLBACK_ADAPTER
        = new PingContextCallbackAdapter();

    /**
     * Service reference obtained once at construction and used by every ping.
     */
    private final ServiceReference<PingRequest, PingResponse> pinger;


    /**
     * Constructor.
     *
     * @param session the owning session
     * @param internalSession the internal session
     */
    public PingsImpl(Session session, InternalSession internalSession) {
        super(session, internalSession);
        this.pinger = internalSession.getServiceLocator().obtainService(StandardServices.USER_PING);
    }


    @Override
    public CompletableFuture<PingDetails> pingServer() {
        // The stopwatch is created before sending, so the measured time covers the send, the
        // server's reply and the wait until this response is handled.
        Stopwatch stopwatch = new Stopwatch();
        return pinger.sendCommand(PingRequest.PING_REQUEST)
            .thenApply(response -> new PingDetailsImpl(stopwatch.startTimeMillis(), stopwatch.elapsed()));
    }


    @Override
    public void pingServer(PingCallback callback) {
        pingServer(
            Objects.requireNonNull(callback, "callback is null"),
            PING_CONTEXT_CALLBACK_ADAPTER);
    }


    @Override
    public <C> void pingServer(C context, PingContextCallback<C> callback) {
        Objects.requireNonNull(callback, "callback is null");

        final Stopwatch stopwatch = new Stopwatch();

        // A reply reports the timing with the caller's context, while a failed ping reports
        // onDiscard with that context and gives no details.
        pinger.sendCommand(
            PingRequest.PING_REQUEST,
            new ReferenceCallback<PingResponse>() {
    
                @Override
                public void onResponse(PingResponse response) {
                    PingDetails details =
                        new PingDetailsImpl(stopwatch.startTimeMillis(), stopwatch.elapsed());

                    callback.onPingResponse(context, details);
                }

                @Override
                public void onFailure(Throwable reason) {
                    callback.onDiscard(context);
                }
            });
    }


    /**
     * Value object holding the send time and the round-trip time; two instances are equal when
     * both values match.
     */
    @Immutable
    static final class PingDetailsImpl implements PingDetails {

        private final long timestamp;
        private final long rtt;


        PingDetailsImpl(long requestSent, long elapsedMillis) {
            this.timestamp = requestSent;
            this.rtt = elapsedMillis;
        }


        @Override
        public long getTimestamp() {
            return timestamp;
        }


        @Override
        public long getRoundTripTime() {
            return rtt;
        }


        @Override
        public String toString() {
            // The %tc conversion renders the long timestamp as a full date and time.
            return String.format("Ping sent to server at %tc, round trip time %s ms", timestamp, rtt);
        }


        @Override
        public int hashCode() {
            int hash = 17;
            // Each long is folded to an int by XORing its high and low 32 bits, then combined with
            // the 17/31 scheme; for timestamp 1 and rtt 0 the hash is 31*17+1 = 528, then 31*528+0
            // = 16368.
            hash = 31 * hash + (int)(timestamp ^ (timestamp >>> 32));
            hash = 31 * hash + (int)(rtt ^ (rtt >>> 32));
            return hash;
        }


        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            // Requires the exact class rather than any instance of it, so only another
            // PingDetailsImpl can compare equal.
            if ((o == null) || !o.getClass().equals(PingDetailsImpl.class)) {
                return false;
            }

            final PingDetailsImpl other = (PingDetailsImpl)o;
            return (timestamp == other.timestamp) && (rtt == other.rtt);
        }

    }

    /**
     * Provides a default {@link PingContextCallback} to be supplied to the non-context version of the client's {@code
     * pingServer(...)}.
     */
    private static class PingContextCallbackAdapter implements PingContextCallback<PingCallback> {
        
        /**
         * The context here is the caller's own PingCallback, so each event is simply forwarded to
         * it; this lets one stateless instance serve every call.
         */
        @Override
        public void onDiscard(PingCallback callback) {
            callback.onDiscard();
        }


        @Override
        public void onPingResponse(PingCallback callback, PingDetails details) {
            callback.onPingResponse(details);
        }
    }
}
