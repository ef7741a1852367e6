package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.java7.Java7;

import net.jcip.annotations.Immutable;

/**
 * Immutable configuration object that can be swapped out for another under control of the owner.
 *
 */
@Immutable
public final class OutboundQueueConfiguration {
    /** Default configuration. */
    public static final OutboundQueueConfiguration DEFAULT_QUEUE_CONFIGURATION =
        new OutboundQueueConfiguration(false, Long.MAX_VALUE, Long.MAX_VALUE, 1000, -1, -1);

    private final boolean conflationEnabled;
    private final long maximumQueuedBytes;
    private final long maximumConnectorBytes;
    private final int maximumQueueSize;
    /** See {@link #getLowerThreshold()} javadoc */
    private final int lowerThreshold;
    /** See {@link #getUpperThreshold()} javadoc */
    private final int upperThreshold;
    /** See {@link #getMessagesLowerThreshold()} javadoc */
    private final int messagesLowerThreshold;
    /** See {@link #getMessagesUpperThreshold()} javadoc */
    private final int messagesUpperThreshold;

    /**
     * Constructor. Package visibility.
     *
     * @param conflationEnabled
     * @param maximumQueuedBytes
     * @param maximumConnectorBytes
     * @param maximumQueueSize
     * @param lowerThreshold as percent of queue size. -1 disable
     * @param upperThreshold as percent of queue size. -1 disable
     */
    OutboundQueueConfiguration(
            boolean conflationEnabled,
            long maximumQueuedBytes,
            long maximumConnectorBytes,
            int maximumQueueSize,
            int lowerThreshold,
            int upperThreshold) {
        // Thresholds are checked before any field is set, so a bad pair throws before anything
        // else is validated.
        validateThresholds(lowerThreshold, upperThreshold);

        this.conflationEnabled = conflationEnabled;
        this.maximumQueuedBytes = requireAtLeast(maximumQueuedBytes, 0, "maximumQueuedBytes");
        this.maximumConnectorBytes = requireAtLeast(maximumConnectorBytes, 0, "maximumConnectorBytes");
        // A maximum size of at least 1 keeps the threshold arithmetic, and the queue's strict
        // less-than capacity check, meaningful.
        this.maximumQueueSize = requireAtLeast(maximumQueueSize, 1, "maximumQueueSize");

        this.lowerThreshold = lowerThreshold;
        this.upperThreshold = upperThreshold;

        if (lowerThreshold == -1) {
            messagesLowerThreshold = -1;
        } else {
            // Integer division rounds down, for example size 1000 at 75 percent gives 750, but
            // size 5 at 10 percent gives 0.
            messagesLowerThreshold = maximumQueueSize * lowerThreshold / 100;
        }
        if (upperThreshold == -1) {
            messagesUpperThreshold = -1;
        } else {
            // Ensure >0
            messagesUpperThreshold = Math.max(maximumQueueSize * upperThreshold / 100, 1);
        }
    }

    private static void validateThresholds(final int lowerThreshold, final int upperThreshold) {
        // The lower threshold may be -1 (off) or 0 to 99; it is checked even when the upper
        // threshold is off.
        if (lowerThreshold < -1 || lowerThreshold > 99) {
            throw new IllegalArgumentException("Lower queue threshold " + lowerThreshold + " invalid");
        }
        if (upperThreshold != -1) {
            if (upperThreshold < 1 || upperThreshold > 100) {
                throw new IllegalArgumentException("Upper queue threshold " + upperThreshold + " invalid");
            }
            // When both thresholds are set, the lower must be strictly below the upper; a disabled
            // lower threshold of -1 always passes.
            if (lowerThreshold >= upperThreshold) {
                throw new IllegalArgumentException("Lower queue threshold must be less than upper threshold");
            }
        }
    }

    private static int requireAtLeast(final int value, final int minimum, final String name) {
        if (value < minimum) {
            throw new IllegalArgumentException(name + " must be at least " + minimum);
        }
        return value;
    }

    private static long requireAtLeast(final long value, final long minimum, final String name) {
        if (value < minimum) {
            throw new IllegalArgumentException(name + " must be at least " + minimum);
        }
        return value;
    }

    public boolean isConflationEnabled() {
        return conflationEnabled;
    }

    /**
     * The maximum number of messages that the queue is allowed to grow.
     * @return maximum number of messages, always more than zero.
     * @see #getMaximumQueuedBytes()
     */
    public int getMaximumQueueSize() {
        return maximumQueueSize;
    }

    /**
     * The maximum number of bytes that may be queued.
     * @return maximum number of bytes, always at least zero.
     * @see #getMaximumQueueSize()
     */
    public long getMaximumQueuedBytes() {
        return maximumQueuedBytes;
    }

    /**
     * The maximum number of connector bytes.
     * @return maximum number of bytes, always at least zero.
     */
    public long getMaximumConnectorBytes() {
        return maximumConnectorBytes;
    }

    /**
     * The lower threshold, as a percent of queue size.
     * -1 implies disabled.
     * @return as a percent 0-99, or -1 to disable
     * @see #getMessagesLowerThreshold()
     */
    public int getLowerThreshold() {
        return lowerThreshold;
    }

    /**
     * Lower queue threshold expressed as a number of messages.
     * @return number of messages, -1 implies disabled. If >= 0, this could be zero.
     */
    public int getMessagesLowerThreshold() {
        return messagesLowerThreshold;
    }

    /**
     * Upper queue threshold expressed as a number of messages.
     * @return number of messages, -1 implies disabled. If >= 0, this is at least 1.
     */
    public int getMessagesUpperThreshold() {
        return messagesUpperThreshold;
    }

    /**
     * The upper threshold, as a percent of queue size.
     * -1 implies disabled.
     * @return as a percent 1-100, or -1 to disable
     */
    public int getUpperThreshold() {
        return upperThreshold;
    }

    // ====================
    // Fluent mutators
    // ====================

    /**
     * @param newSize at least one
     * @return copy of me with new queue size
     */
    public OutboundQueueConfiguration withMaximumQueueSize(int newSize) {
        // Each copy goes through the constructor, so the same validation runs and the message
        // thresholds are recomputed for the new size.
        return new OutboundQueueConfiguration(
            this.conflationEnabled,
            this.maximumQueuedBytes,
            this.maximumConnectorBytes,
            newSize,
            this.lowerThreshold,
            this.upperThreshold);
    }

    /**
     * @param newBytes larger or equal to zero
     * @return copy of me with new max connector bytes
     */
    public OutboundQueueConfiguration withMaximumConnectorBytes(long newBytes) {
        return new OutboundQueueConfiguration(
            this.conflationEnabled,
            this.maximumQueuedBytes,
            newBytes,
            this.maximumQueueSize,
            this.lowerThreshold,
            this.upperThreshold);
    }

    /**
     * @param newBytes larger or equal to zero
     * @return copy of me with new max queued bytes
     */
    public OutboundQueueConfiguration withMaximumQueuedBytes(long newBytes) {
        return new OutboundQueueConfiguration(
            this.conflationEnabled,
            newBytes,
            this.maximumConnectorBytes,
            this.maximumQueueSize,
            this.lowerThreshold,
            this.upperThreshold);
    }

    public OutboundQueueConfiguration withConflation(boolean conflate) {
        return new OutboundQueueConfiguration(
            conflate,
            this.maximumQueuedBytes,
            this.maximumConnectorBytes,
            this.maximumQueueSize,
            this.lowerThreshold,
            this.upperThreshold);
    }

    public OutboundQueueConfiguration withThresholds(int lower, int upper) {
        return new OutboundQueueConfiguration(
            this.conflationEnabled,
            this.maximumQueuedBytes,
            this.maximumConnectorBytes,
            this.maximumQueueSize,
            lower,
            upper);
    }

    // ====================
    // Equality
    // ====================

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (conflationEnabled ? 1231 : 1237);
        // maximumQueuedBytes and maximumConnectorBytes both feed the hash, but toString omits
        // them.
        result = prime * result + Java7.longHashCode(maximumConnectorBytes);
        result = prime * result + Java7.longHashCode(maximumQueuedBytes);
        result = prime * result + maximumQueueSize;
        result = prime * result + lowerThreshold;
        result = prime * result + upperThreshold;
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        OutboundQueueConfiguration that = (OutboundQueueConfiguration) o;
        // Derived message thresholds are left out because they follow from the size and
        // percentages that are compared.
        return this.conflationEnabled == that.conflationEnabled
            && this.lowerThreshold == that.lowerThreshold
            && this.upperThreshold == that.upperThreshold
            && this.maximumQueueSize == that.maximumQueueSize
            && this.maximumConnectorBytes == that.maximumConnectorBytes
            && this.maximumQueuedBytes == that.maximumQueuedBytes;
    }

    @Override
    public String toString() {
        return String.format("size=%d conflation=%b thresholds=[%d, %d]",
                maximumQueueSize,
                conflationEnabled,
                lowerThreshold,
                upperThreshold);
    }
}
