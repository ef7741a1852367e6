package com.dortaria.diffusion.util.concurrent.scheduled;

import com.dortaria.diffusion.utils.tuple.Pair;

/**
 * Implementations supply the period and the task together, so one call to getPeriodicTask gives a
 * scheduler all it needs.
 */
public interface Periodic {

    /**
     * Returns a pair whose first element is the period in milliseconds, and the second element is the task to run at the
     * delivered period.
     *
     * @return periodic task
     */
    Pair<Long, Runnable> getPeriodicTask();
}
