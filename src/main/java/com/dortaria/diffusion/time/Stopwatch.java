package com.dortaria.diffusion.time;

import net.jcip.annotations.Immutable;

/**
 * A simple time measurement utility which uses the difference between two
 * readings of {@link SystemTime#currentTimeMillis()} to measure the elapsed time
 * in milliseconds since the object was instantiated.
 */
@Immutable
@SuppressWarnings("PMD.TooManyMethods")
public final class Stopwatch {

    private final long startMillis;

    /**
     * Constructor for a Stopwatch which starts its count from the instant
     * the object is instantiated.
     */
    public Stopwatch() {
        // The reading goes through SystemTime, so a replaced time source also governs when this
        // stopwatch starts.
        startMillis = SystemTime.currentTimeMillis();

    }

    /**
     * @return the number of milliseconds which have elapsed since the object
     * was instantiated.
     */
    public long elapsed() {
        // No clamping is done, so if the time source is swapped or goes backwards between readings
        // the result can be negative.
        return SystemTime.currentTimeMillis() - startMillis;
    }

    /**
     * @return the time in milliseconds from which the elapsed time is measured.
     */
    public long startTimeMillis() {
        return startMillis;
    }

}
