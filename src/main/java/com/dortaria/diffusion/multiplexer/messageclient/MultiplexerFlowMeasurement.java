/*
 * Measures flow pressure for one multiplexer client by adding pending operations to the messages
 * waiting in its outbound queue and weighing that total against the queue's maximum size. It keeps
 * no counters of its own and reads both sources afresh on every call.
 */
package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.flowcontrol.FlowMeasurement;
import com.dortaria.diffusion.flowcontrol.PendingOperations;
import com.dortaria.diffusion.flowcontrol.PressureCalculator;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueueNumbers;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link FlowMeasurement} implementation that measures the messages queued for a multiplexer.
 */
@ThreadSafe
public class MultiplexerFlowMeasurement implements FlowMeasurement {

    private final OutboundMessageQueueNumbers messageQueue;
    private final PendingOperations pendingOperations;

    /**
     * Constructor.
     *
     * @param messageQueue the message queue
     * @param pendingOperations the pending operations
     */
    public MultiplexerFlowMeasurement(OutboundMessageQueueNumbers messageQueue, PendingOperations pendingOperations) {
        this.messageQueue = messageQueue;
        this.pendingOperations = pendingOperations;
    }

    @Override
    public double toPressure(PressureCalculator calculator) {
        // Pending operations count against the same limit as queued messages: 40 queued plus 10
        // pending with a maximum of 100 passes 50 and 100 to the calculator.
        return calculator.toPressure(messageQueue.size() + pendingOperations.getCount(), messageQueue.getMaximumSize());
    }

    @Override
    public String toString() {
        // The queue's own string form leads, followed by live counts read at call time.
        return String.format(
                "%s, pending=%d, queue=%d, queue peak=%d, max=%d",
                messageQueue,
                pendingOperations.getCount(),
                messageQueue.size(),
                messageQueue.getLargestSize(),
                messageQueue.getMaximumSize());
    }
}
