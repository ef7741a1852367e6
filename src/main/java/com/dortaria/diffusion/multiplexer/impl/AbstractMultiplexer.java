package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.CancellableMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerCallerPriority;
import com.dortaria.diffusion.multiplexer.MultiplexerClientState;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocalThread;
import com.dortaria.diffusion.util.concurrent.threads.UncaughtExceptionLogger;
import org.picocontainer.Startable;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Base implementation of a multiplexer.
 */
@NotThreadSafe
public abstract class AbstractMultiplexer<T extends MultiplexerStateImpl> extends CacheLinePadding
        implements Multiplexer, Startable {

    private static final Logger LOG = I18nLogger.getLogger(AbstractMultiplexer.class);

    private static enum RunState {INITIAL, RUNNING, STOPPED}

    /**
     * Compare-and-set on the volatile runState, since start and stop may be called from threads
     * other than the multiplexer thread.
     */
    private static final AtomicReferenceFieldUpdater<AbstractMultiplexer, RunState> STATE_UPDATER =
        AtomicReferenceFieldUpdater.newUpdater(AbstractMultiplexer.class, RunState.class, "runState");

    /**
     * Milliseconds, read once when the class loads: default 15000, overridden by the system
     * property or setShutdownTimeout.
     */
    private static long shutdownTimeout =
            Long.getLong("diffusion.multiplexer.shutdown_timeout", TimeUnit.SECONDS.toMillis(15));
    private final T multiplexerState;
    private final Executor backgroundThreadPool;
    private final MultiplexerRecorder multiplexerRecorder;
    private final Thread thread;
    private volatile RunState runState = RunState.INITIAL;

    /**
     * Constructor.
     *
     * @param multiplexerState
     * @param backgroundThreadPool the executor of the thread pool
     */
    protected AbstractMultiplexer(
            T multiplexerState,
            Executor backgroundThreadPool,
            MultiplexerRecorder multiplexerRecorder,
            boolean daemonThread) {

        this.multiplexerState = multiplexerState;
        this.backgroundThreadPool = backgroundThreadPool;
        this.multiplexerRecorder = multiplexerRecorder;
        // The thread is created here but only started by start(), and is named after the
        // multiplexer.
        this.thread = new FastThreadLocalThread(new MultiplexerRunnable(), multiplexerState.getMultiplexerName());
        this.thread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
        this.thread.setDaemon(daemonThread);
    }

    @Override
    public final void start() {

        // Only the INITIAL to RUNNING transition starts the thread; repeat calls, or a start after
        // stop, do nothing.
        if (!casRunState(RunState.INITIAL, RunState.RUNNING)) {
            // Idempotent
            return;
        }

        // Start active objects
        this.thread.start();
    }

    @Override
    public final void stop() {

        // getAndSet lets stop run from any state, and the previous state shows whether the thread
        // was ever started.
        final RunState previousState = setRunState(RunState.STOPPED);

        // Expedite.
        this.thread.interrupt();

        // Wait for the mux thread to finish, but only if it was running
        if (previousState == RunState.RUNNING) {
            try {
                // Waits at most shutdownTimeout ms; a value of 0 makes join wait with no limit.
                this.thread.join(shutdownTimeout);
            } catch (InterruptedException e) {
                // The caller's interrupt is rethrown unchecked, so the stuck-thread check below is
                // skipped.
                throw new DiffusionInterruptedException(e);
            }
        }

        // Never true for a multiplexer that was not started. Otherwise the thread's current stack
        // is logged to show where it is stuck.
        if (this.thread.isAlive()) {
            Exception e = new StuckMultiplexer(this.thread.getStackTrace());
            LOG.error("MULTIPLEXER_FAILED_TO_STOP", this, e);
        }
    }

    @Override
    public final void dispatchInNonMultiplexerThread(final Runnable runnable) {

        // Marks the caller HIGH priority only while the runnable runs, then always resets to
        // STANDARD, even when it throws.
        Runnable highPriorityRunnable = () -> {
            try {
                MultiplexerCallerPriority.set(MultiplexerCallerPriority.Priority.HIGH);
                runnable.run();
            } finally {
                MultiplexerCallerPriority.set(MultiplexerCallerPriority.Priority.STANDARD);
            }
        };

        // Runs inline when already off the multiplexer thread; from the multiplexer thread the
        // work goes to the pool instead.
        if (!isMultiplexerThread()) {
            highPriorityRunnable.run();
        } else {
            try {
                backgroundThreadPool.execute(highPriorityRunnable);
            } catch (RejectedExecutionException e) {
                // A rejected task is logged and dropped; the runnable never runs.
                LOG.error("MULTIPLEXER_EVENT_SCHEDULE_FAILURE", e);
            }
        }
    }

    /**
     * Returns the multiplexer's mutable state.
     *
     * @return the multiplexer state
     */
    protected final T getMultiplexerState() {

        return multiplexerState;
    }

    /**
     * Passes an event to the multiplexer state for handling.
     *
     * @param event
     */
    protected void processEvent(MultiplexerEvent<MultiplexerState> event) {

        try {
            event.handleEvent(multiplexerState);
        } catch (DiffusionInterruptedException e) {
            throw e;
        } catch (Exception e) {
            LOG.error("MULTIPLEXER_EVENT_PROCESSOR_ERROR", e);
        }
    }

    public static final void cancelEvent(MultiplexerEvent<?> event) {

        // Events that cannot be cancelled are ignored, and cancel failures are logged rather than
        // thrown.
        if (event instanceof CancellableMultiplexerEvent<?>) {
            CancellableMultiplexerEvent<?> cancellable = (CancellableMultiplexerEvent<?>) event;
            try {
                cancellable.cancel();
            } catch (RuntimeException e) {
                LOG.error("MULTIPLEXER_EVENT_PROCESSOR_ERROR", e);
            }
        }
    }

    /**
     * Process a single client on the multiplexer's queue.
     * <p>
     * Also process any delayed backed off clients.
     *
     * @return time of next back off period, or
     *         {@link Long#MAX_VALUE} if no clients are backed off.
     */
    protected final long processClient(MultiplexerRecorder recorder) {

        final T state = multiplexerState;

        // May be null when nothing is queued; delayed clients are still requeued below.
        final MultiplexerClientState client = state.pollClientForProcessing();

        // Uses the recorder's cached time, not a fresh clock read.
        final long now = recorder.getLastTime();

        // A polled client that no longer needs processing is dropped; a failure is logged and not
        // counted.
        if (client != null && client.requiresProcessing()) {
            try {
                client.process(state, now);
                recorder.clientsProcessed(1);
            } catch (RuntimeException e) {
                LOG.warn("MULTIPLEXER_ERROR_PROCESSING_CLIENT", client, e);
            }
        }

        return state.queueDelayedClientsForProcessing(now);
    }

    /**
     * Process multiplexer messages until {@link #stop()} is called.
     * 
     * @param recorder
     */
    protected abstract void runProcessing(MultiplexerRecorder recorder);

    /**
     * Called when the multiplexer needs to cancel anything left in the queue(s).
     */
    protected abstract void drainAndCancel();

    /**
     * Returns true if the implementation is stopped.
     *
     * @return true if the implementation is stopped
     */
    public final boolean isStopped() {

        return runState == RunState.STOPPED;
    }

    /**
     * Returns true if the implementation is initialising.
     *
     * @return true if implementation is initialising
     */
    protected final boolean isInitialising() {

        return runState == RunState.INITIAL;
    }

    /**
     * Returns true if the calling thread is the multiplexer's internal thread.
     *
     * @return true if calling thread is the multiplexer's internal thread
     */
    protected final boolean isMultiplexerThread() {

        return this.thread == Thread.currentThread();
    }

    /**
     * Returns the multiplexer's internal thread.
     *
     * @return the multiplexer's internal thread
     */
    protected final Thread getThread() {

        return thread;
    }

    /**
     * Returns the multiplexer's recorder.
     *
     * @return the multiplexer's recorder
     */
    protected final MultiplexerRecorder getMultiplexerRecorder() {

        return multiplexerRecorder;
    }

    private boolean casRunState(RunState expected, RunState nextState) {

        return STATE_UPDATER.compareAndSet(this, expected, nextState);
    }

    private RunState setRunState(RunState newState) {

        return STATE_UPDATER.getAndSet(this, newState);
    }

    @Override
    public final String toString() {

        return multiplexerState.getMultiplexerName();
    }

    /**
     * Multiplexer loop.
     */
    private final class MultiplexerRunnable implements Runnable {

        @Override
        public void run() {

            LOG.debug("MULTIPLEXER_STARTED", AbstractMultiplexer.this);
            try {
                runProcessing(multiplexerRecorder);
            } catch (DiffusionInterruptedException e) {
                LOG.debug("Stopping due to interrrupt.", e);
            } finally {
                // STOPPED is set first so isStopped() holds, then queued work is cancelled, then
                // state destroyed, whether the loop ends normally or by exception.
                setRunState(RunState.STOPPED);
                drainAndCancel();
                multiplexerState.destroy();
            }
        }
    }

    /**
     * Represents a multiplexer that is stuck.
     */
    private static class StuckMultiplexer extends Exception {

        StuckMultiplexer(StackTraceElement[] trace) {

            // The exception carries only the multiplexer thread's stack, for logging.
            super("");
            setStackTrace(trace);
        }
    }

    /**
     * Sets the maximum duration to wait for the multiplexer to stop.
     */
    static void setShutdownTimeout(long t) {

        // Static, so it applies to every multiplexer on its next stop.
        shutdownTimeout = t;
    }
}
