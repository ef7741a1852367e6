/*
 * Schedules the task of every given Periodic on the shared background scheduler when start is
 * called, running each at once and then repeatedly with its period as a fixed delay. stop cancels
 * nothing, since the scheduled futures are not kept.
 */
package com.dortaria.diffusion.util.concurrent.scheduled;

import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.utils.tuple.Pair;
import org.picocontainer.Startable;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start any collection of periodic tasks.
 *
 */
public class PeriodicTaskStarter implements Startable {

    private static final Logger LOG = LoggerFactory.getLogger(PeriodicTaskStarter.class);
    private final CommonThreadPools threadPools;
    private final Collection<? extends Periodic> periodics;

    /**
     * Constructor.
     *
     * @param threadPools
     *            Diffusion's thread pools
     * @param periodics
     *            the set of periodics to start
     */
    public PeriodicTaskStarter(final CommonThreadPools threadPools, final Collection<? extends Periodic> periodics) {
        this.threadPools = threadPools;
        this.periodics = periodics;
    }

    @Override
    public void start() {
        for ( final Periodic p : periodics) {
            final Pair<Long, Runnable> task = p.getPeriodicTask();
            LOG.trace("starting {}", p);
            // With a fixed delay, a slow run postpones the next run rather than causing catch-up
            // runs. A period of zero or less makes the scheduler throw IllegalArgumentException,
            // which ends start before the remaining periodics are scheduled.
            threadPools.getBackgroundThreadPool().scheduleWithFixedDelay(
                task.getSecond(),
                0,
                task.getFirst(),
                TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void stop() {
        // no-op
    }
}
