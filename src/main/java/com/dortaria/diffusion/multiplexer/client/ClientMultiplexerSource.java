/*
 * Supplies one shared lock-free multiplexer for client use, built in start and stopped in stop,
 * with every access made under the instance lock. nextMultiplexer hands out that instance only
 * between a start and a stop, and otherwise throws.
 */
package com.dortaria.diffusion.multiplexer.client;

import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerSource;
import com.dortaria.diffusion.multiplexer.impl.LoggingMultiplexerReporter;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerStateImpl;
import com.dortaria.diffusion.multiplexer.lockfree.LockFreeMultiplexer;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import org.picocontainer.Startable;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Provides access to a client {@link Multiplexer}.
 */
@ThreadSafe
public final class ClientMultiplexerSource implements MultiplexerSource<Multiplexer>, Startable {
    /**
     * System properties can override the queue size and the reporting threshold; the queue
     * defaults to 128 * 1024 = 131072 entries.
     */
    private static final int QUEUE_SIZE = Integer.getInteger("diffusion.clientmultiplexer.queuesize", 128 * 1024);
    private static final int REPORTING_THRESHOLD =
            Integer.getInteger("diffusion.clientmultiplexer.reportthreshold", 1000);

    @GuardedBy("this")
    private LockFreeMultiplexer<MultiplexerStateImpl> multiplexer;
    private final CommonThreadPools threadPools;

    /**
     * Constructor.
     *
     * @param threadPools the thread pool to be used by the multiplexer
     */
    public ClientMultiplexerSource(CommonThreadPools threadPools) {
        this.threadPools = threadPools;
    }

    /*
     * Startable methods
     */
    @Override
    public synchronized void start() {
        // Each call to start builds a new multiplexer on the shared background thread pool.
        multiplexer = new LockFreeMultiplexer<>(
                MultiplexerStateImpl.createClientMultiplexerState(),
                QUEUE_SIZE,
                threadPools.getBackgroundThreadPool(),
                new MultiplexerRecorder(LoggingMultiplexerReporter.INSTANCE, REPORTING_THRESHOLD),
                true);
        multiplexer.start();
    }

    @Override
    public synchronized void stop() {
        // Guards against a stop before start and against stopping twice.
        if (multiplexer != null && !multiplexer.isStopped()) {
            multiplexer.stop();
        }
    }

    /*
     * MultiplexerSource methods
     */
    @Override
    public synchronized Multiplexer nextMultiplexer() {
        if (multiplexer != null && !multiplexer.isStopped()) {
            return multiplexer;
        }
        // Before start the message shows null; after stop it shows the stopped instance.
        throw new IllegalStateException("Not started: " + multiplexer);
    }
}
