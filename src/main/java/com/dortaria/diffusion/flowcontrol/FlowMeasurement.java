package com.dortaria.diffusion.flowcontrol;

/**
 * A measurement of resource overload.
 *
 */
public interface FlowMeasurement {
    /**
     * Produces a congestion value between {@code 0} and {@code 1} according to some {@link PressureCalculator}, where
     * {@code 0} represents no-congestion and {@code 1} represents full congestion.
     *
     * @param calculator strategy to calculate the pressure
     *
     * @return congestion value between {@code 0} and {@code 1}
     */
    double toPressure(PressureCalculator calculator);
}
