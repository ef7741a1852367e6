package com.dortaria.diffusion.lockfree.utilities;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;

import java.util.concurrent.locks.LockSupport;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Back off advances by yielding and then parking for increasing periods up to a
 * maximum time amount.
 */
@Immutable
public final class BackOffIdleStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(BackOffIdleStrategy.class);

    private final int yieldThreshold;
    private final int parkThreshold;
    private final long backoffParkNanos;
    private final long backoffMaxParkNanos;
    private final boolean dontSpin;

    static {
        // Warn about legacy backoff properties, which are no longer used.
        String[] legacyProperties = new String[] {
                "diffusion.backoff.parked.spins",
                "diffusion.backoff.unparked.spins" };

        // Only warns, so a legacy property left in the configuration never stops startup.
        for (String s : legacyProperties) {
            if (System.getProperty(s) != null) {
                LOG.warn("Ignoring legacy property '{}'", s);
            }
        }
    }

    /**
     * Construct with default values.
     */
    public BackOffIdleStrategy() {
        // Defaults: no yield threshold, park after 500 idles, park 0.1 ms growing to at most 5 ms,
        // and spin first. Values set by system properties are still checked by the validating
        // constructor.
        this(
            Integer.getInteger("diffusion.backoff.yield_threshold", 0),
            Integer.getInteger("diffusion.backoff.park_threshold", 500),
            Long.getLong("diffusion.backoff.park.nanos", 100000), // 0.1 ms
            Long.getLong("diffusion.backoff.max.park.nanos", 5000000), // 5 ms
            Boolean.getBoolean("diffusion.backoff.dont_spin"));
    }
    
    /**
     * Construct a backoff strategy with the explicit parameters.
     *
     * @param yieldThreshold After this number of iterations, just yield.
     * @param parkThreshold After this number of iterations, start parking.
     * @param backoffParkNanos The default parking time.
     * @param backoffMaxParkNanos The maximum parking time.
     * @param dontSpin Whether or not to spin at all before parking.
     */
    BackOffIdleStrategy(int yieldThreshold, int parkThreshold, long backoffParkNanos, long backoffMaxParkNanos, boolean dontSpin) {
        // Zero is allowed and means yield from the first idle onward, as long as the counter is
        // below parkThreshold.
        if (yieldThreshold < 0) {
            throw new IllegalArgumentException("yieldThreshold must be non-negative");
        }
        // Must be at least 1 because idle() divides by it.
        if (parkThreshold < 1) {
            throw new IllegalArgumentException("parkThreshold must be positive");
        }
        if (backoffParkNanos < 1) {
            throw new IllegalArgumentException("backoffParkNanos must be positive");
        }
        // Equal values are allowed and give a constant park time.
        if (backoffMaxParkNanos < backoffParkNanos) {
            throw new IllegalArgumentException("backoffMaxParkNanos < backoffParkNanos");
        }
        this.yieldThreshold = yieldThreshold;
        this.parkThreshold = parkThreshold;
        this.backoffParkNanos = backoffParkNanos;
        this.backoffMaxParkNanos = backoffMaxParkNanos;
        this.dontSpin = dontSpin;
    }

    /**
     * Perform idle loop for counter, and return the count incremented.
     * 
     * @param counter number of idles performed so far.
     * @return the counter incremented.
     */
    public int idle(int counter) {
        return idle(counter, Long.MAX_VALUE);
    }

    /**
     * Perform idle loop for counter, and return the count incremented.
     *
     * @param counter number of idles performed so far.
     * @param maximumSleepNanos the maximum time to park.
     * @return the counter incremented.
     */
    public int idle(int counter, long maximumSleepNanos) {
      // Park time grows in steps of parkThreshold. With the defaults, counters 500 to 999 park 0.1
      // ms and 1000 to 1499 park 0.2 ms, and the time is capped at 5 ms from counter 25000 on.
      if (counter >= parkThreshold) {
        // Throw if interrupted rather than parking.
        if (Thread.interrupted()) {
          // Thread.interrupted() clears the interrupt flag, so the exception is now the only trace
          // of the interrupt.
          throw new DiffusionInterruptedException();
        }
        // The product can overflow for very large counters and park times. Note that parkNanos
        // returns at once when given zero or a negative value.
        LockSupport.parkNanos(Math.min(Math.min(backoffMaxParkNanos, backoffParkNanos * (counter / parkThreshold)), maximumSleepNanos));
      } else if (dontSpin) {
          // With dontSpin set, the thread parks for the base time on every idle below the
          // threshold and never spins or yields. The interrupt check above is skipped in this
          // branch.
          LockSupport.parkNanos(Math.min(backoffParkNanos, maximumSleepNanos));
      } else if (counter >= yieldThreshold) {
        // When counter is below yieldThreshold the call returns at once and the caller busy-spins.
        Thread.yield();
      }

      // The counter is not capped, so after Integer.MAX_VALUE idles it wraps to a negative value
      // and idling goes back to spinning.
      return counter + 1;
    }

    /**
     * Tell if idling will result in the thread being parked.
     * 
     * @param counter
     *            number of monitor cycles.
     * @return {@code true} if the number of monitor cycles causes the
     *         thread to be parked or the {@code dont_spin} property is set.
     */
    public boolean willPark(int counter) {
        // Uses >, while idle() parks from counter >= parkThreshold, so when counter equals
        // parkThreshold this returns false even though idle() would park.
        return counter > parkThreshold || dontSpin;
    }

}
