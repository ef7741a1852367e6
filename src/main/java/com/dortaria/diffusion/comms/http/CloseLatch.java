package com.dortaria.diffusion.comms.http;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Represents channels that are in process of being closed.
 * Only one operation can be processing at a time.
 */
public final class CloseLatch {

    /*
     * Atomically updates the closed state.
     */
    private static final AtomicReferenceFieldUpdater<CloseLatch, ClosedState> STATE_UPDATER =
        AtomicReferenceFieldUpdater.newUpdater(CloseLatch.class, ClosedState.class, "state");

    /**
     * Closed hierarchy of states.
     */
    public static enum ClosedState {
        /**
         * Channel is fully closed.
         */
        CLOSED,
        /**
         * Inbound has closed, waiting for outbound to close.
         */
        INBOUND_CLOSED,
        /**
         * Outbound has closed, waiting for inbound to close.
         */
        OUTBOUND_CLOSED,
        /**
         * Channel has not yet closed.
         */
        OPEN;

        /**
         * Query fully closed.
         *
         * @return true if closed.
         */
        public boolean isClosed() {
            return this == CLOSED;
        }

        /**
         * Query open.
         *
         * @return true if open.
         */
        public boolean isOpen() {
            return this == OPEN;
        }

        /**
         * Query inbound closed.
         *
         * @return true if inbound closed.
         */
        public boolean isInboundClosed() {
            return this == INBOUND_CLOSED || this == CLOSED;
        }

        /**
         * Query outbound closed.
         *
         * @return true if outbound closed.
         */
        public boolean isOutboundClosed() {
            return this == OUTBOUND_CLOSED || this == CLOSED;
        }

        /**
         * Query either inbound or outbound are closing.
         *
         * @return true if either are closing.
         */
        public boolean isClosing() {
            return this == INBOUND_CLOSED || this == OUTBOUND_CLOSED;
        }

        /**
         * Try close inbound, returning new state.
         *
         * @return new closed flags.
         */
        private ClosedState closeInbound() {
            // INBOUND_CLOSED and CLOSED map to themselves, so repeating a close is harmless and
            // cannot report a second close.
            switch (this) {
                case OUTBOUND_CLOSED:
                    return CLOSED;
                case OPEN:
                    return INBOUND_CLOSED;
                default:
                    return this;
            }
        }

        /**
         * Try close outbound, returning new state.
         *
         * @return new closed flags.
         */
        private ClosedState closeOutbound() {
            switch (this) {
                case OPEN:
                    return OUTBOUND_CLOSED;
                case INBOUND_CLOSED:
                    return CLOSED;
                default:
                    return this;
            }
        }

        /**
         * Unset inbound closed, return new state.
         *
         * @return new closed flags.
         */
        private ClosedState openInbound() {
            switch (this) {
                case INBOUND_CLOSED:
                    return OPEN;
                case CLOSED:
                    return OUTBOUND_CLOSED;
                default:
                    return this;
            }
        }

        /**
         * Unset outbound closed, return new state.
         *
         * @return new closed flags.
         */
        private ClosedState openOutbound() {
            switch (this) {
                case OUTBOUND_CLOSED:
                    return OPEN;
                case CLOSED:
                    return INBOUND_CLOSED;
                default:
                    return this;
            }
        }
    }

    /**
     * Starts CLOSED, so both tryOpen methods must succeed, or open() must be called, before a
     * tryClose can report a real close.
     */
    private volatile ClosedState state = ClosedState.CLOSED;

    /**
     * Try close the inbound side of the channel.
     *
     * @return true if the inbound side can close the channel.
     */
    public boolean tryCloseInbound() {
        // The compare-and-set is retried until it succeeds, so a concurrent change to the state
        // cannot drop this close; the caller must treat false as "not the closer".
        while (true) {
            ClosedState current = state;
            ClosedState next = current.closeInbound();
            if (STATE_UPDATER.compareAndSet(this, current, next)) {
                // True only for the transition into CLOSED, so exactly one of the two sides sees true.
                // For example, OPEN closes inbound and returns false; the later outbound close moves
                // INBOUND_CLOSED to CLOSED and returns true.
                return current != ClosedState.CLOSED && next == ClosedState.CLOSED;
            }
        }
    }

    /**
     * Try close the outbound side of the channel.
     *
     * @return true if the outbound side can close the channel.
     */
    public boolean tryCloseOutbound() {
        while (true) {
            ClosedState current = state;
            ClosedState next = current.closeOutbound();
            if (STATE_UPDATER.compareAndSet(this, current, next)) {
                return current != ClosedState.CLOSED && next == ClosedState.CLOSED;
            }
        }
    }

    /**
     * Reset the inbound side of the channel.
     *
     * @return true if not fully closed, fails if first reset to update channel.
     */
    public boolean tryOpenInbound() {
        // Reopening one side from CLOSED gives a half-closed state, not OPEN, so the other side
        // must also reopen before isOpen() holds.
        ClosedState current = state;
        ClosedState next = current.openInbound();
        if (STATE_UPDATER.compareAndSet(this, current, next)) {
            // next can never be CLOSED after openInbound, so true here just means the
            // compare-and-set won.
            return next != ClosedState.CLOSED;
        }
        return false;
    }

    /**
     * Reset the outbound side of the channel.
     *
     * @return true if not fully closed, fails if first reset to update channel.
     */
    public boolean tryOpenOutbound() {
        ClosedState current = state;
        ClosedState next = current.openOutbound();
        if (STATE_UPDATER.compareAndSet(this, current, next)) {
            return next != ClosedState.CLOSED;
        }
        return false;
    }

    /**
     * Latch a real close.
     */
    public void close() {
        // Unconditional, unlike the try methods: it overrides any half-closed state and returns no
        // winner.
        STATE_UPDATER.getAndSet(this, ClosedState.CLOSED);
    }

    /**
     * Reset the state.
     */
    public void open() {
        STATE_UPDATER.getAndSet(this, ClosedState.OPEN);
    }

    /**
     * Check if really closed.
     *
     * @return true if fully closed.
     */
    public boolean isClosed() {
        return state == ClosedState.CLOSED;
    }

    /**
     * Check if the inbound is closed.
     *
     * @return true if fully closed or inbound closed.
     */
    public boolean isInboundClosed() {
       return state.isInboundClosed();
    }

    /**
     * Check if the outbound is closed.
     *
     * @return true if fully closed or outbound closed.
     */
    public boolean isOutboundClosed() {
        return state.isOutboundClosed();
     }

    /**
     * Check if really open.
     *
     * @return true if fully open.
     */
    public boolean isOpen() {
        return state == ClosedState.OPEN;
    }

    /**
     * Query whether exactly one of inbound or outbound is closed.
     * @return true if either inbound or outbound, but not both, are closed.
     */
    public boolean isClosing() {
        return this.state.isClosing();
    }
}
