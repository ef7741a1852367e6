/*
 * Logs at error level, under a message key, any throwable that escapes a thread's run method,
 * together with the thread it escaped from.
 */
package com.dortaria.diffusion.util.concurrent.threads;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import org.slf4j.Logger;

/**
 * Exception handler for threads.
 *
 */
public class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {

    private static final Logger LOG = I18nLogger.getLogger(UncaughtExceptionLogger.class);

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LOG.error("THREADS_UNCAUGHT_EXCEPTION", t, e);
    }
}
