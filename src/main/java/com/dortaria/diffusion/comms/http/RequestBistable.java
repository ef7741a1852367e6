package com.dortaria.diffusion.comms.http;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Tracks in progress state of individual requests and responses that are passing through a
 * multiplexer.
 *
 */
public class RequestBistable {

    /**
     * State.
     */
    private static final int READY = 0;
    /**
     * READY and BUSY alternate by compare-and-set; CLOSED is terminal, so neither setter can leave
     * it.
     */
    private static final int BUSY = 1;
    private static final int CLOSED = 2;

    /**
     * The compare and swap updater.
     */
    private static final AtomicIntegerFieldUpdater<RequestBistable> STATE_UPDATER =
        AtomicIntegerFieldUpdater.newUpdater(RequestBistable.class, "state");

    /**
     * Request-response state.
     */
    private volatile int state = READY;

    /**
     * Set ready to accept a new request.
     *
     * @return true if set.
     */
    public boolean setReady() {
        // Fails if the state is READY or CLOSED; only a BUSY request can finish.
        return STATE_UPDATER.compareAndSet(this, BUSY, READY);
    }

    /**
     * Set busy processing a request.
     *
     * @return true if set.
     */
    public boolean setBusy() {
        return STATE_UPDATER.compareAndSet(this, READY, BUSY);
    }

    /**
     * Set closed.
     *
     * @return true if not yet closed.
     */
    public boolean close() {
        // getAndSet closes from any state; the return value tells the one caller that did the
        // close apart from repeat callers.
        return STATE_UPDATER.getAndSet(this, CLOSED) != CLOSED;
    }

    /**
     * Check if busy.
     *
     * @return true if busy, false if ready or closed.
     */
    public boolean isBusy() {
        return state == BUSY;
    }

    /**
     * Check if closed.
     *
     * @return true if closed.
     */
    public boolean isClosed() {
        return state == CLOSED;
    }

    /**
     * Check if ready to process a new request.
     *
     * @return true if ready.
     */
    public boolean isReady() {
        return state == READY;
    }

    @Override
    public String toString() {
        switch (state) {
            case READY:
                return "[READY]";
            case BUSY:
                return "[BUSY]";
            case CLOSED:
                return "[CLOSED]";
            default:
                return "[UNKNOWN]";
        }
    }
}
