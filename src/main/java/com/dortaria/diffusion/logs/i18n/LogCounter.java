package com.dortaria.diffusion.logs.i18n;

/**
 * Counts log events by level.
 */
public interface LogCounter {
    /**
     * One method per level, so callers need no level switch or enum lookup.
     */
    void incrementTrace();
    void incrementDebug();
    void incrementInfo();
    void incrementWarn();
    void incrementError();
}
