package com.dortaria.diffusion.lockfree.queues;

import org.jctools.queues.MpscArrayQueue;
import org.jctools.queues.MpscBlockingConsumerArrayQueue;

/**
 * A multi-producer, single-consumer queue.
 * <p>
 * The {@link #poll()}, {@link #peek()} and {@link #size()} methods are not
 * thread safe.
 */
public final class RequireMPSCQueue extends MpscArrayQueue<Object> {
    /**
     * Never instantiated; capacity 0 shows no instance is meant to be built.
     */
    private RequireMPSCQueue() {
        super(0);
    }

    /**
     * Also never instantiated; only the type is used, as a marker for the blocking-consumer
     * variant.
     */
    static final class RequireMPSCBlockingConsumerQueue extends MpscBlockingConsumerArrayQueue<Object> {
        private RequireMPSCBlockingConsumerQueue() {
            super(0);
        }
    }

}
