package com.dortaria.diffusion.configuration;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Limits configured timeouts to a sensible maximum.
 */
@ThreadSafe
public final class LimitTimeouts {

    private static final Logger LOG = I18nLogger.getLogger(LimitTimeouts.class);

    /**
     * All timeouts are limited to a maximum of one hour
     */
    private static final int MAXIMUM_TIMEOUT = (int) TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);

    /**
     * Constructor.
     */
    private LimitTimeouts() {
    }

    /**
     * If the supplied number of milliseconds is greater than the
     * {@link #MAXIMUM_TIMEOUT}, then a warning is logged and the maximum is
     * returned.
     *
     * @param description a human readable description of the use of the
     *        supplied timeout
     * @param suppliedMs the number of milliseconds supplied
     * @return the limited timeout
     */
    public static int limitTimeout(String description, long suppliedMs) {
        // The limit is one hour in milliseconds, 3,600,000, so any value that passes this test
        // fits in an int and the cast below cannot overflow.
        if (suppliedMs > MAXIMUM_TIMEOUT) {
            LOG.warn(
                "CONFIG_EXCESSIVE_TIMEOUT",
                suppliedMs,
                description,
                MAXIMUM_TIMEOUT);
            return MAXIMUM_TIMEOUT;
        } else {
            // Zero and negative values are passed through unchanged; only the upper bound is
            // enforced.
            return (int) suppliedMs;
        }
    }
}
