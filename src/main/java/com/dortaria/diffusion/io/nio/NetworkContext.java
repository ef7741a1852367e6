package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import net.jcip.annotations.Immutable;

/**
 * The selector, buffer pool and statistics shared by the network channels
 * created with it.
 */
@Immutable
public final class NetworkContext {
    private final UnifiedSelector selector;
    private final DirectByteBufferPool bufferPool;
    private final NetworkStatisticsCollector statistics;

    /**
     * Constructor.
     *
     * @param selector the selector that channels are registered with
     * @param bufferPool the pool of read buffers
     * @param statistics the collector of byte counts
     */
    public NetworkContext(
        UnifiedSelector selector,
        DirectByteBufferPool bufferPool,
        NetworkStatisticsCollector statistics) {
        this.selector = selector;
        this.bufferPool = bufferPool;
        this.statistics = statistics;
    }

    /**
     * @return the selector
     */
    public SelectorOperations getSelector() {
        // Callers see the selector only through SelectorOperations, not as the full
        // UnifiedSelector it was built with.
        return selector;
    }

    /**
     * @return the buffer pool, which is safe to use from any thread
     */
    public DirectByteBufferPool getBufferPool() {
        return bufferPool;
    }

    /**
     * @return the statistics collector
     */
    public NetworkStatisticsCollector getStatistics() {
        return statistics;
    }

    @Override
    public String toString() {
        // Only the selector is shown, so contexts sharing a selector print alike.
        return "NetworkContext[" + selector + "]";
    }
}
