/*
 * Builds a fixed array of network contexts in the constructor, each wrapping a selector that is
 * started straight away. All contexts share one buffer pool and a statistics collector that
 * discards its counts. next hands the contexts out in turn using an atomic counter, so concurrent
 * callers need no lock. dispose stops every selector.
 */
package com.dortaria.diffusion.io.client;

import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.NetworkStatisticsCollector;
import com.dortaria.diffusion.io.nio.UnifiedSelector;
import com.dortaria.diffusion.io.selector.UnifiedSelectorFactory;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import org.picocontainer.Disposable;

import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.Immutable;

/**
 * Pool of client network contexts, each with its own started selector, handed out in round-robin order. The selectors
 * are stopped when the pool is disposed.
 */
@Immutable
public final class ClientNetworkContextPool implements NetworkContextPool, Disposable {

    /**
     * Shared by every context, and both of its updates ignore their byte counts.
     */
    private static final NetworkStatisticsCollector NULL_NETWORK_STATISTICS = new NetworkStatisticsCollector() {

        @Override
        public void updateNetworkInbound(int bytesReceived) {
            // No stats for Client Connections
        }

        @Override
        public void updateNetworkOutbound(int bytesSent) {
            // No stats for Client Connections
        }
    };

    /**
     * Incremented on every next() call, from any thread.
     */
    private final AtomicInteger selectorIndex = new AtomicInteger();

    private final NetworkContext[] selectors;

    public ClientNetworkContextPool(UnifiedSelectorFactory selectorFactory, DirectByteBufferPool bufferPool) {
        // A value of 0 leaves an empty array, and next() then throws ArithmeticException from
        // floorMod.
        int size = Integer.getInteger("diffusion.outbound.selectors.count", 1);
        this.selectors = new NetworkContext[size];
        for (int i = 0; i < size; i++) {
            String name = "ClientSelector Thread_" + i;
            UnifiedSelector unifiedSelector = selectorFactory.createUnifiedSelector(name);
            // Started before it is wrapped, so each context is running once the constructor
            // returns.
            unifiedSelector.start();

            this.selectors[i] = new NetworkContext(
                unifiedSelector,
                bufferPool,
                NULL_NETWORK_STATISTICS);
        }
    }

    @Override
    public NetworkContext next() {
        // floorMod keeps the index non-negative after the counter wraps past Integer.MAX_VALUE.
        // With 3 selectors, the first calls return indices 1, 2, 0, 1.
        return selectors[Math.floorMod(selectorIndex.incrementAndGet(), selectors.length)];
    }

    @Override
    public void dispose() {
        for (NetworkContext networkContext : selectors) {
            // The cast holds because each context was built from a UnifiedSelector in the
            // constructor.
            UnifiedSelector unifiedSelector = (UnifiedSelector) networkContext.getSelector();
            unifiedSelector.stop(20000L);
        }
    }
}
