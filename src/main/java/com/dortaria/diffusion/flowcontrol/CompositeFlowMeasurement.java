package com.dortaria.diffusion.flowcontrol;

import java.util.Arrays;

import net.jcip.annotations.Immutable;

/**
 * A {@link FlowMeasurement} which takes the results of its delegates and takes the highest result.
 *
 */
@Immutable
final class CompositeFlowMeasurement implements FlowMeasurement {
    private final FlowMeasurement[] delegates;

    /**
     * Constructor.
     *
     * @param delegates delegate {@link FlowMeasurement}s
     */
    CompositeFlowMeasurement(FlowMeasurement... delegates) {
        // Stored without copying, so the caller must not change the array afterwards.
        this.delegates = delegates;
    }

    @Override
    public double toPressure(PressureCalculator calculator) {
        // Starting at 0 means no delegates give 0, and negative delegate results are raised to 0.
        double reduction = 0d;
        for (FlowMeasurement d : delegates) {
            reduction = Math.max(reduction, d.toPressure(calculator));
        }
        return reduction;
    }

    @Override
    public String toString() {
        return String.format("highestOf(%s)", Arrays.toString(delegates));
    }
}
