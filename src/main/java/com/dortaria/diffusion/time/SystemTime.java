package com.dortaria.diffusion.time;

import net.jcip.annotations.NotThreadSafe;

/**
 * Abstraction for the system clock, whose time source may be replaced.
 *
 *
 * @see TimeSource
 *
 */
@SuppressWarnings("checkstyle:javadoctype")
@NotThreadSafe
public final class SystemTime {

    private SystemTime() {
        // prevent instantiation
    }

    // initial time source uses System.currentTimeMillis()
    private static final TimeSource JDK_IMPLEMENTATION =
            System::currentTimeMillis;
    /**
     * Not volatile and unsynchronised, so a replacement made on one thread may not be seen by
     * others; swap only while no other thread reads the clock.
     */
    private static TimeSource instance = JDK_IMPLEMENTATION;

    /**
     * Package-private, so only code in this package can replace the clock; a null argument makes
     * every later reading throw.
     */
    static void set(TimeSource timeSource) {
        instance = timeSource;
    }

    static void restoreJDKImplementation() {
        set(JDK_IMPLEMENTATION);
    }

    /**
     * Returns the current time, in milliseconds, through the currently
     * registered {@link TimeSource}.
     *
     * @return the current time in milliseconds.
     */
    public static long currentTimeMillis() {
        return instance.currentTimeMillis();
    }

}
