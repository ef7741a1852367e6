package com.dortaria.diffusion.flowcontrol;

import net.jcip.annotations.Immutable;

/**
 * A {@link PressureCalculator} which will use a quadratic function to back off from {@code 0} to {@code 1} as the
 * ratio of size to maximum size goes from {@link #lo} to {@link #hi}.
 *
 */
@Immutable
public final class QuadraticBackOffCalculator implements PressureCalculator {
    private final double lo;
    private final double hi;

    /**
     * Constructor.
     *
     */
    public QuadraticBackOffCalculator() {
        this(0.5, 1.0);
    }

    /**
     * Constructor.
     *
     * @param lo lo threshold
     * @param hi hi threshold
     */
    public QuadraticBackOffCalculator(double lo, double hi) {
        if(lo < 0 || lo > 1) {
            throw new IllegalArgumentException("Bad lo=" + lo);
        }

        if(hi < 0 || hi > 1) {
            throw new IllegalArgumentException("Bad hi=" + hi);
        }

        if(lo > hi) {
            throw new IllegalArgumentException("lo > hi");
        }

        this.lo = lo;
        this.hi = hi;
    }

    @Override
    public double toPressure(int size, int maxSize) {
        // Rejects zero and negative maxima, which would make the ratio below meaningless.
        if(maxSize < 1) {
            throw new IllegalArgumentException("bad maxSize=" + maxSize);
        }

        final double p = (double) size / (double) maxSize;
        if(p < lo) {
            return 0d;
        }

        // Checked before the division, so when lo equals hi the division is never reached.
        if(p >= hi) {
            return 1d;
        }

        // With lo 0.5 and hi 1.0, size 75 of 100 gives p 0.75, ratio 0.5, and pressure 0.25.
        final double ratio = (p - lo) / (hi - lo);
        return ratio * ratio;
    }

    @Override
    public String toString() {
        return String.format("quadratic back off [%.2f, %.2f]", lo, hi);
    }
}
