package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

/**
 * Get/set the priority of the current caller thread.
 *
 * <p>The choices are HIGH and STANDARD.
 *
 * <p>By default the priority is set to STANDARD.
 *
 * <p>You can get and set the priority independently on every thread.
 *
 */
public final class MultiplexerCallerPriority {
    public enum Priority {
        HIGH, STANDARD
    }

    /**
     * Each thread starts at STANDARD. A value that is set stays on that thread until set again,
     * including across tasks run on a pooled thread.
     */
    private static final FastThreadLocal<Priority> CALLER_HIGH_PRIORITY =
            FastThreadLocal.withInitial(() -> Priority.STANDARD);

    /**
     * Private constructor.
     */
    private MultiplexerCallerPriority() {
        // disabled
    }

    public static Priority get() {
        return CALLER_HIGH_PRIORITY.get();
    }

    public static void set(Priority p) {
        CALLER_HIGH_PRIORITY.set(p);
    }

}
