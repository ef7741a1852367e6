package com.dortaria.diffusion.flowcontrol;

import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import net.jcip.annotations.ThreadSafe;

/**
 * A internal utility for converting an {@link ConversationSet} into a {@link FlowMeasurement}.
 *
 */
@ThreadSafe
public final class ConversationSetFlowMeasurement implements FlowMeasurement {
    /**
     * A per-thread switch. While it is set, only that thread sees 0 pressure from every instance.
     */
    private static final FastThreadLocal<Boolean> SUPPRESSED =
        FastThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Volatile so that a set replaced by setConversationSetToMeasure is seen by threads calling
     * toPressure.
     */
    private volatile ConversationSet conversations;
    private final int maximumSize;

    /**
     * Constructor.
     *
     * @param conversations the conversations to measure
     * @param maximumSize absolute upper bound for measurement
     */
    public ConversationSetFlowMeasurement(ConversationSet conversations,
                                   int maximumSize) {
        this.conversations = conversations;
        this.maximumSize = maximumSize;
    }

    @Override
    public double toPressure(PressureCalculator calculator) {
        if (SUPPRESSED.get()) {
            return 0d;
        }

        return calculator.toPressure(conversations.estimatedSize(), maximumSize);
    }

    /**
     * Set the {@link ConversationSet} to be measured.
     *
     * @param conversationsToMeasure conversations to measure
     */
    public void setConversationSetToMeasure(ConversationSet conversationsToMeasure) {
        conversations = conversationsToMeasure;
    }

    /**
     * Disable the pressure for this thread.
     */
    public static void disableForThread() {
        // Stays in force for every later use of this thread until enableForThread is called on it.
        SUPPRESSED.set(true);
    }

    /**
     * Enable the pressure for this thread.
     *
     * @see #disableForThread()
     */
    public static void enableForThread() {
        SUPPRESSED.set(false);
    }

    @Override
    public String toString() {
        // Read once so the printed set and its size come from the same instance, even if it is
        // replaced concurrently.
        ConversationSet currentConversations = conversations;
        return String.format(
            "%s, size=%d, max=%d",
            currentConversations,
            currentConversations.estimatedSize(),
            maximumSize);
    }
}
