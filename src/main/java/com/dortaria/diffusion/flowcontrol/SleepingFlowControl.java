/*
 * Throttles the calling thread by sleeping in proportion to measured pressure, and can log that
 * pressure periodically. apply asks the measurement for pressure using the given calculator and
 * turns it into a sleep. startLogging and stopLogging manage a single scheduled logging task under
 * the instance lock.
 */
package com.dortaria.diffusion.flowcontrol;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A sleeping {@link FlowControl} which works in tandem with a {@link FlowMeasurement} which measures pressure and a
 * {@link PressureCalculator}.
 *
 */
@ThreadSafe
final class SleepingFlowControl implements FlowControl {
    /**
     * Period of the logging task, read once from a system property with a default of 30000 ms, and
     * used as both the initial delay and the fixed delay.
     */
    private static final int LOG_PERIOD_MS = Integer.getInteger("diffusion.flowcontrol.logperiod",
        (int) TimeUnit.SECONDS.toMillis(30));

    private static final Logger LOG = LoggerFactory.getLogger(SleepingFlowControl.class);

    private final FlowMeasurement measurement;
    private final long sleepTime;
    private final PressureCalculator strategy;
    private final ScheduledExecutorService scheduledExecutor;
    @GuardedBy("this")
    private Future<?> scheduledTask;

    /**
     * Constructor.
     *
     * @param sleepTime maximum amount to sleep for, in milliseconds
     * @param calculator pressure calculator
     * @param measurement flow measurement
     * @param scheduledExecutor an executor that will be used to schedule the periodic logging
     */
    SleepingFlowControl(int sleepTime, PressureCalculator calculator, FlowMeasurement measurement,
                        ScheduledExecutorService scheduledExecutor) {
        this.measurement = measurement;
        this.sleepTime = sleepTime;
        this.strategy = calculator;
        this.scheduledExecutor = scheduledExecutor;
    }

    @Override
    public void apply() {
        final double pressure = measurement.toPressure(strategy);
        // Pressure scales the maximum sleep and is truncated toward zero: with sleepTime 100, a
        // pressure of 0.25 sleeps 25 ms, while 0.005 gives 0 and no sleep at all.
        final long t = Double.valueOf(pressure * sleepTime).longValue();

        if(t > 0) {
            LOG.debug("pressure={} => sleep for {} ms", pressure, t);

            try {
                Thread.sleep(t);
            }
            catch(InterruptedException e) {
                // Interruption is rethrown unchecked, with the original exception kept as the
                // cause.
                throw new DiffusionInterruptedException(e);
            }
        }
    }

    @Override
    public void startLogging() {
        synchronized (this) {
            // Repeated calls while a task is active keep the existing task, so only one logger is
            // ever scheduled.
            if (scheduledTask == null) {
                FlowMeasurementLogger logger = new FlowMeasurementLogger(measurement);

                scheduledTask =
                        scheduledExecutor.scheduleWithFixedDelay(
                    logger.logTask(),
                    LOG_PERIOD_MS,
                    LOG_PERIOD_MS,
                    TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    public void stopLogging() {
        synchronized (this) {
            if (scheduledTask != null) {
                // cancel(false) lets a run already in progress finish, and clearing the field lets
                // a later startLogging schedule a fresh task.
                scheduledTask.cancel(false);
                scheduledTask = null;
            }
        }
    }
}
