package com.dortaria.diffusion.flowcontrol;

/**
 * A strategy for calculating pressure from a size and maximum size.
 *
 */
public interface PressureCalculator {

    /**
     * Returns a congestion value between {@code 0} and {@code 1} for a given {@code size}, where {@code maxSize} is
     * the overall maximum size.
     *
     * @param size current size
     * @param maxSize maximum size
     *
     * @return a congestion value between {@code 0} and {@code 1} for a given {@code size}
     */
    double toPressure(int size, int maxSize);
}
