package com.dortaria.diffusion.multiplexer.lockfree;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.lockfree.utilities.BackOffIdleStrategy;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.MultiplexerCallerPriority;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.impl.AbstractMultiplexer;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerStateImpl;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import org.jctools.queues.MpscBlockingConsumerArrayQueue;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * A Multiplexer implementation that uses a lock free event queue for a (M)ultiple (P)roducer (S)ingle (C)onsumer queue
 * with an additional restriction that only one thread is consuming at a time.
 *
 * @param <T> the type of the multiplexer state
 */
@NotThreadSafe
public class LockFreeMultiplexer<T extends MultiplexerStateImpl> extends AbstractMultiplexer<T> {

    /* SHORT TIMEOUT */

    private static final long SHORT_POLL_THRESHOLD_NS =
        Long.getLong("diffusion.multiplexer.shortPollThreshold", TimeUnit.MILLISECONDS.toNanos(100));

    private static final long LIMITED_NULL_POLLS_MAXIMUM =
        Long.getLong("diffusion.multiplexer.limitedNullPollsMaximum", 8L);


    /* EVENT PUBLISHING THREAD SAFETY */

    private static final double THRESHOLD_BLOCK =
        Double.parseDouble(System.getProperty("diffusion.multiplexer.priority.threshold", "0.6"));


    /* EVENT BATCHES */

    /**
     * The processing time at which a single batch of events is considered too long.
     */
    private static final int EVENT_PROCESSING_THRESHOLD_MS =
        Integer.getInteger("diffusion.multiplexer.eventProcessingThreshold", 500); // ms

    /**
     * The lower bound on the events processed in a single batch.
     */
    private static final int MINIMUM_EVENT_BATCH =
        Integer.getInteger("diffusion.multiplexer.minimumEvents", 100);

    /**
     * The upper bound on the events processed in a single batch.
     */
    private static final int MAXIMUM_EVENT_BATCH =
        Integer.getInteger("diffusion.multiplexer.maximumEvents", 100000);

    /**
     * Logger.
     */
    private static final Logger LOG = I18nLogger.getLogger(LockFreeMultiplexer.class);

    /**
     * Back off strategy used by threads other than the multiplexer thread to wait for space on the event queue if
     * full.
     */
    private static final BackOffIdleStrategy WAIT = new BackOffIdleStrategy();

    /**
     * Queue of outstanding events to be processed by the Multiplexer.
     */
    private final MpscBlockingConsumerArrayQueue<MultiplexerEvent<MultiplexerState>> eventQueue;

    /**
     * Queue size threshold applied to events that are not high priority.
     */
    private final int lowerThreshold;

    /**
     * Capacity of the event queue.
     */
    private final int capacity;

    /**
     * The timeout on the next EventQueue.poll. Sporadically varies.
     */
    private long pollTimeoutLimitNanos = Long.MAX_VALUE;

    /**
     * Counter for null polls with limited timeout.
     */
    private int limitedNullPolls = 0;

    /**
     * The number of events to process in each processing cycle.
     */
    @MultiplexerOnly
    private int eventLimit = MAXIMUM_EVENT_BATCH;

    /**
     * Constructor.
     *
     * @param multiplexerState the multiplexer state
     * @param qSize the maximum number of elements in the queue
     * @param backgroundThreadPool the background thread pool
     * @param recorder the recorder for processing times
     * @param daemonThread the Thread must be a daemon
     */
    public LockFreeMultiplexer(T multiplexerState, int qSize, Executor backgroundThreadPool,
        MultiplexerRecorder recorder, boolean daemonThread) {
        super(multiplexerState, backgroundThreadPool, recorder, daemonThread);
        this.eventQueue = new MpscBlockingConsumerArrayQueue<>(qSize);
        this.capacity = qSize;
        // Callers that are not high priority can only fill the queue to this fraction: with qSize
        // 1000 and 0.6 that is 600. The remaining 400 slots are kept for HIGH callers.
        this.lowerThreshold = (int) (this.capacity * THRESHOLD_BLOCK);
    }

    public final int getEventQueueSize() {
        return this.eventQueue.size();
    }

    @Override
    public final void enqueueEvent(MultiplexerEvent<?> event) {

        @SuppressWarnings("unchecked")
        MultiplexerEvent<MultiplexerState> typedEvent = (MultiplexerEvent<MultiplexerState>) event;
        // Once stopped, events are cancelled rather than queued.
        if (isStopped()) {
            cancelEvent(typedEvent);
        } else {
            int borderLine = MultiplexerCallerPriority.get() == MultiplexerCallerPriority.Priority.HIGH
                ? this.capacity
                : this.lowerThreshold;

            // if the queue is at the threshold, wait for space or handle the event otherwise
            if (!this.eventQueue.offerIfBelowThreshold(typedEvent, borderLine)) {
                handleQueueFull(typedEvent, borderLine);
            }
        }
    }

    /**
     * Handle the case where the event queue is full.
     * <p>
     * If this is being called from the multiplexer thread, an error is logged and then the event is offered up to the
     * full capacity, or processed immediately.
     * <p>
     * If this is being called from another thread, then the call spins in a waiting mode until the queue is below the
     * defined threshold.
     *
     * @param event the event to enqueue
     * @param borderLine the threshold to apply
     */
    private void handleQueueFull(MultiplexerEvent<MultiplexerState> event, int borderLine) {
        // Only this thread drains the queue, so waiting here would never end. The event is offered
        // up to full capacity instead, or else run inline.
        if (isMultiplexerThread()) {
            // we are in multiplexer thread and it failed, because at the borderline
            // it means some component used the multiplexer infrastructure for
            // recursion
            IllegalStateException where = new IllegalStateException();
            LOG.error("MULTIPLEXER_UNEXPECTED_RECURSION", borderLine, this.capacity, where);

            if (!this.eventQueue.offerIfBelowThreshold(event, this.capacity)) {
                // process event in-place. This enforces recursion and may
                // trigger stack overflow.
                processEvent(event);
            }
        } else {
            // While initialising, a full queue throws instead of waiting for space.
            if (isInitialising()) {
                LOG.error("MULTIPLEXER_OVERFLOW", this);
                throw new IllegalStateException("Multiplexer overflow");
            }
            // we are outside of the multiplexer thread
            int idle = 0;
            // Other threads retry with back-off until the offer succeeds or the multiplexer stops.
            // The wait has no time limit.
            while (!isStopped()) {
                if (this.eventQueue.offerIfBelowThreshold(event, borderLine)) {
                    // added the event to the queue
                    return;
                }

                // Each message is logged only once, when idle reaches exactly 100 and exactly
                // 1000.
                if (idle == 100) {
                    // make some noise and continue.
                    LOG.info("MULTIPLEXER_EVENT_DELAYED", this);
                } else if (idle == 1_000) {
                    // it suggests serious problem with Multiplexer throughput.
                    // but still lets do another attempt and push forward
                    LOG.warn("MULTIPLEXER_EVENT_MORE_DELAYED", this);
                }

                idle = WAIT.idle(idle);
            }

            // Multiplexer has stopped. Cancel the event.
            cancelEvent(event);
        }
    }

    /**
     * Process all batched events.
     *
     * @param recorder For measuring processing times during a cycle
     * @param timeoutNanos nanoseconds for input poll time-out.
     * @return true if maximum number of events were processed.
     */
    private boolean processEvents(MultiplexerRecorder recorder, long timeoutNanos) {

        // Wait for an event or timeout
        MultiplexerEvent<MultiplexerState> event = timeoutNanos == 0 ? pollEvent() : pollEvent(timeoutNanos);
        // The time is updated after the poll, so any wait is not charged to event processing.
        recorder.updateTime();

        if (event == null) {
            return false;
        }

        // process at least single event
        processEvent(event);

        // process more events without wait/counting
        return processRemainingEvents(recorder);
    }


    /**
     * Poll the event queue.
     * <p>
     * Will Never block.
     *
     * @return the event if there is one available on the queue.
     */
    private MultiplexerEvent<MultiplexerState> pollEvent() {
        return this.eventQueue.poll();
    }

    /**
     * Poll the event queue waiting until an event is available or the timeout has passed.
     * <p>
     * The wait is additionally bounded by {@link #pollTimeoutLimitNanos}, which is shortened when events arrive
     * quickly and reset to unlimited after repeated limited polls without an event.
     *
     * @param timeoutNanos The maximum timeout until we have to return (for processing transmissions).
     * @return an event if one is available, otherwise <code>null</code> if the timeout passed without an event.
     */
    private MultiplexerEvent<MultiplexerState> pollEvent(long timeoutNanos) {
        final long before = System.nanoTime();

        MultiplexerEvent<MultiplexerState> event;

        try {
            event = this.eventQueue.poll(Math.min(this.pollTimeoutLimitNanos, timeoutNanos), TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }

        if (event == null) {
            // We encountered a null event. If we previously hit a limited
            // timeout then maybe reset the timeout to unlimited.
            if (this.pollTimeoutLimitNanos < SHORT_POLL_THRESHOLD_NS) {
                maybeResetPollTimeoutLimit();
            }
        } else {
            // An event arrived. If it arrived quickly, limit the next poll
            // based on the time we waited for this one.
            long pollTimeNanos = System.nanoTime() - before;
            // A quick arrival caps the next wait at half the time taken: an event after 10 ms
            // limits the next poll to 5 ms. It counts as quick only if it came sooner than both
            // 100 ms and the caller's timeout.
            if (pollTimeNanos < Math.min(SHORT_POLL_THRESHOLD_NS, timeoutNanos)) {
                // Set the new poll time limit to half the elapsed time.
                this.pollTimeoutLimitNanos = pollTimeNanos >> 1;

                // Reset the limited polls counter.
                this.limitedNullPolls = 0;
            }
        }

        return event;
    }

    /**
     * Examine the limited null event counter. If it exceeds {@link #LIMITED_NULL_POLLS_MAXIMUM} then the timeout is
     * reset to unlimited.
     */
    private void maybeResetPollTimeoutLimit() {
        this.limitedNullPolls++;


        // With the default of 8, the eighth counted null poll restores the unlimited wait. The
        // limit is then at or above the threshold, so no more nulls are counted until a quick
        // event resets the counter.
        if (this.limitedNullPolls >= LIMITED_NULL_POLLS_MAXIMUM) {
            // The maximum of limited null events has been hit.
            this.pollTimeoutLimitNanos = Long.MAX_VALUE;
        }
    }

    /**
     * Process more events without polling, until no more events, or one of the event limits is reached.
     *
     * @param recorder For measuring processing times during a cycle
     * @return true if maximum number of events were processed.
     */
    private boolean processRemainingEvents(MultiplexerRecorder recorder) {

        int limit = this.eventLimit;

        int count;
        // Counting starts at 1 because processEvents has already handled one event.
        for (count = 1; //
            count < limit; // check against the limit
            count++) {
            // This loop has no other exit, so throwing is how stopping ends runProcessing.
            if (isStopped()) {
                // Throw to break out of polling cycle.
                throw new DiffusionInterruptedException();
            }

            MultiplexerEvent<MultiplexerState> nextEvent = this.eventQueue.relaxedPoll();
            if (nextEvent == null) {
                break;
            }
            processEvent(nextEvent);
        }

        // Some events have been processed. Maybe update the event limit
        // based on the processing time and event count.

        long time = recorder.eventsProcessed(count);

        // Reaching the limit suggests more events are waiting. The caller uses this to treat the
        // cycle as not idle.
        boolean limited = count == limit;

        // A slow batch halves the limit based on the actual count, with MINIMUM_EVENT_BATCH as the
        // floor: 100000 events taking 600 ms leave a limit of 50000. A fast batch that reaches the
        // limit grows it by half, capped at MAXIMUM_EVENT_BATCH: 1000 becomes 1500, and 80000
        // becomes 100000.
        if (time > EVENT_PROCESSING_THRESHOLD_MS) {
            // Processing took too long. Reduce the event limit.
            this.eventLimit = Math.max(count >> 1, MINIMUM_EVENT_BATCH);
        } else if (limited) {
            // We have reached the limit, but spent little time.
            // Increase the event limit.
            this.eventLimit += Math.min(limit >> 1, MAXIMUM_EVENT_BATCH - limit);
        }

        return limited;
    }

    @Override
    protected final void runProcessing(MultiplexerRecorder recorder) {
        // The first cycle blocks until an event arrives.
        long timeoutNanos = Long.MAX_VALUE;
        while (true) {
            recorder.startCycle();

            // PROCESS INPUT ... may block on the queue
            boolean fullyProcessedEvents = processEvents(recorder, timeoutNanos);

            // PROCESS CLIENTS
            timeoutNanos = processClient(recorder);


            // ---- POST PROCESSING

            boolean transmitterIdle = !fullyProcessedEvents && timeoutNanos > 0L;
            long followUpPostProcessing = postProcess(transmitterIdle);
            // The next poll waits no longer than the sooner of the client deadline and the
            // post-processing deadline.
            timeoutNanos = Math.min(timeoutNanos, followUpPostProcessing);

            recorder.endCycle(transmitterIdle);
        }
    }

    @Override
    protected final void drainAndCancel() {
        // Events still on the queue are drained and cancelled.
        this.eventQueue.drain(AbstractMultiplexer::cancelEvent);
    }

    /**
     * Allow sub-class to dequeue more work on idle. or times out
     *
     * @param idle
     * @return nanos. The delay before the processing cycle needs to run again. Throw DiffusionInterruptedException
     *         to exit the Multiplexer processing thread
     */
    protected long postProcess(boolean idle) {

        // By default there is no follow-up deadline, so only client work bounds the next poll.
        return Long.MAX_VALUE;
    }

}
