package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * Collect information about the performance of the multiplexer.
 */
public final class MultiplexerRecorder extends CacheLinePadding {

    /** Call-back to report warnings through */
    private final MultiplexerReporter reporter;
    /** Threshold to report as a warning */
    private final long threshold;
    /** Minimum interval in ms between reports */
    private final long reportSuppressionPeriod;

    // Scratch pad counters

    /**
     * Last time we checked the wall clock, in ms since 1970.
     */
    private long lastTime = 0L;
    /**
     * Per-cycle scratch values, reset by startCycle and touched only by the multiplexer thread.
     */
    private int events;
    private long eventsLatency;
    private int clients;
    private long clientsLatency;
    /**
     * Last time we reported a slow cycle. This is used to suppress duplicate reports.
     */
    private long lastReport = Long.MIN_VALUE;

    // Accumulative counters that can be inspected externally

    private volatile long cycle;
    /**
     * Written only by the multiplexer thread with lazySet, and read by other threads through the
     * volatile getters.
     */
    private static final AtomicLongFieldUpdater<MultiplexerRecorder> CYCLE =
        AtomicLongFieldUpdater.newUpdater(MultiplexerRecorder.class, "cycle");

    private volatile long eventsProcessed;
    private static final AtomicLongFieldUpdater<MultiplexerRecorder> EVENTS_PROCESSED =
        AtomicLongFieldUpdater.newUpdater(MultiplexerRecorder.class, "eventsProcessed");

    private volatile long clientsProcessed;
    private static final AtomicLongFieldUpdater<MultiplexerRecorder> CLIENTS_PROCESSED =
        AtomicLongFieldUpdater.newUpdater(MultiplexerRecorder.class, "clientsProcessed");

    private volatile long idleCycles;
    private static final AtomicLongFieldUpdater<MultiplexerRecorder> IDLE_CYCLES =
        AtomicLongFieldUpdater.newUpdater(MultiplexerRecorder.class, "idleCycles");

    /**
     * Constructs a MultiplexerRecorder with the specified reporter, threshold and a report
     * suppression period of five seconds.
     *
     * @param reporter A reporter
     * @param threshold The slow cycle threshold in milliseconds
     */
    public MultiplexerRecorder(MultiplexerReporter reporter, long threshold) {
        // Suppression period of 5000 ms.
        this(reporter, threshold, 5_000L);
    }

    /**
     * Constructs a MultiplexerRecorder with the specified reporter, threshold and report
     * suppression period.
     *
     * @param reporter A reporter
     * @param threshold The slow cycle threshold in milliseconds
     * @param reportSuppressionPeriod The minimum interval in ms between reports
     */
    public MultiplexerRecorder(MultiplexerReporter reporter, long threshold, long reportSuppressionPeriod) {

        this.reporter = reporter;
        this.threshold = threshold;
        this.reportSuppressionPeriod = reportSuppressionPeriod;
    }

    @MultiplexerOnly
    private long lpCycle() {
        return CYCLE.get(this);
    }

    @MultiplexerOnly
    private void soCycle(long c) {
        CYCLE.lazySet(this, c);
    }

    private void lazyAdd(AtomicLongFieldUpdater<MultiplexerRecorder> updater, long delta) {

        // Read-then-lazySet is not atomic, so this is correct only with a single writer.
        updater.lazySet(this, updater.get(this) + delta);
    }

    @MultiplexerOnly
    public void startCycle() {

        soCycle(lpCycle() + 1);

        events = 0;
        eventsLatency = 0L;

        clients = 0;
        clientsLatency = 0L;
    }

    @MultiplexerOnly
    public void updateTime() {

        this.lastTime = SystemTime.currentTimeMillis();
    }

    @MultiplexerOnly
    public long eventsProcessed(int count) {

        if (count > 0) {
            // Measures time since the last clock read and advances lastTime; with a count of 0 the
            // previous latency is returned unchanged.
            eventsLatency = time();

            events = count;
            lazyAdd(EVENTS_PROCESSED, count);
        }
        return eventsLatency;
    }

    @MultiplexerOnly
    public void clientsProcessed(int count) {

        clientsLatency = time();

        clients = count;
        lazyAdd(CLIENTS_PROCESSED, count);
    }

    @MultiplexerOnly
    private long time() {

        final long now = SystemTime.currentTimeMillis();
        // For example, lastTime 1000 and now 1012 gives 12 ms.
        final long result = now - lastTime;

        lastTime = now;
        return result;
    }

    @MultiplexerOnly
    public void endCycle(boolean idle) {

        if (idle) {
            lazyAdd(IDLE_CYCLES, 1);
        }

        // For example, with threshold 50, 30 + 25 = 55 is reported; lastReport starting at
        // Long.MIN_VALUE lets the first slow cycle through.
        if (eventsLatency + clientsLatency >= threshold
            && lastTime >= lastReport + reportSuppressionPeriod) {

            lastReport = lastTime;
            reporter.reportSlowCycle(lpCycle(), events, eventsLatency, clients, clientsLatency);
        }
    }

    @MultiplexerOnly
    public long getLastTime() {

        return lastTime;
    }

    public long getCycle() {

        return cycle;
    }

    public long getEventsProcessed() {

        return eventsProcessed;
    }

    public long getClientsProcessed() {

        return clientsProcessed;
    }

    public long getIdleCycles() {

        return idleCycles;
    }
}
