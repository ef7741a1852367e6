package com.dortaria.diffusion.time;

/**
 * A functional interface for obtaining the current time in milliseconds.
 *
 *
 */
@FunctionalInterface
public interface TimeSource {
    /**
     * Implementations should return milliseconds, since Stopwatch subtracts two readings directly.
     */
    long currentTimeMillis();
}
