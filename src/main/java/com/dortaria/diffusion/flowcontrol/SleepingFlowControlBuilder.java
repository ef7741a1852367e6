/*
 * Collects flow measurements without mutation and builds a SleepingFlowControl from them. Each
 * call to with returns a new builder holding a copied list plus the added measurement, leaving the
 * original builder unchanged. build combines the list into one measurement that reports the
 * highest delegate pressure, and hands the background thread pool to the control for its logging.
 */
package com.dortaria.diffusion.flowcontrol;

import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A builder for basic calculation back-off {@link FlowControl}s.
 *
 */
@Immutable
public final class SleepingFlowControlBuilder implements FlowControlBuilder {
    /**
     * Maximum sleep per apply in milliseconds, read once from a system property with a default of
     * 100.
     */
    private static final int SLEEP_TIME_MS = Integer.getInteger("diffusion.flowcontrol.sleeptime", 100);

    private final PressureCalculator calculator;
    private final List<FlowMeasurement> measurements;
    private final CommonThreadPools threadPools;

    /**
     * Constructor.
     *
     * @param calculator {@link PressureCalculator}
     * @param threadPools the thread pools
     */
    public SleepingFlowControlBuilder(PressureCalculator calculator, CommonThreadPools threadPools) {
        this(calculator, threadPools, Collections.emptyList());
    }

    private SleepingFlowControlBuilder(PressureCalculator calculator,
                                       CommonThreadPools threadPools,
                                       List<FlowMeasurement> measurements) {
        this.calculator = calculator;
        this.measurements = measurements;
        this.threadPools = threadPools;
    }

    @Override
    public FlowControlBuilder with(FlowMeasurement m) {
        final List<FlowMeasurement> ms = new ArrayList<>(measurements.size() + 1);
        ms.addAll(measurements);
        // A null measurement is rejected here with a NullPointerException, before any pressure is
        // measured.
        ms.add(Objects.requireNonNull(m));
        return new SleepingFlowControlBuilder(calculator, threadPools,  ms);
    }

    @Override
    public FlowControl build() {
        // With no measurements the composite reports pressure 0, so apply never sleeps.
        return new SleepingFlowControl(
            SLEEP_TIME_MS,
            calculator,
            new CompositeFlowMeasurement(measurements.toArray(new FlowMeasurement[0])),
            threadPools.getBackgroundThreadPool());
    }
}
