/*
 * Decides, per thread, whether a log code should be dropped for repeating back to back too often,
 * and warns with a count when the run ends; each thread's own instance keeps lastCode and
 * logCount.
 */
package com.dortaria.diffusion.logs.i18n;

import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import java.util.Arrays;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Tracks repeats contiguous messages of message types which are prone to
 * flooding and logs a message summarising number of messages suppressed.
 */
@NotThreadSafe
final class SuppressionTracker {
    private static final int THRESHOLD = Integer.getInteger(
        "diffusion.log_suppression.threshold",
        3);
    private static final String SUPPRESSED_CODES_PROPERTY_NAME = "diffusion.log_suppression.codes";
    private static final String SUPPRESSED = System.getProperty(
        SUPPRESSED_CODES_PROPERTY_NAME,
        "PUSH-000056,PUSH-000191,PUSH-000581,PUSH-000592,PUSH-000736,PUSH-000798,PUSH-000847,TEST005");
    private static final String[] SUPPRESSED_CODE_ARRAY = SUPPRESSED.split("[, ]+");

    static {
        // isSuppressed relies on binary search, which needs this array sorted.
        Arrays.sort(SUPPRESSED_CODE_ARRAY);
    }
    private static final Logger LOG = I18nLogger.getLogger(SuppressionTracker.class);
    private static final FastThreadLocal<SuppressionTracker> THREAD_LOCAL =
        FastThreadLocal.withInitial(SuppressionTracker::new);

    public static SuppressionTracker forThread() {
        return THREAD_LOCAL.get();
    }

    private String lastCode = null;
    private int logCount = 0;

    public boolean isSuppressed(String code) {
        if (code.equals(lastCode)) {
            // Only listed codes advance the count, so an unlisted code stays at 1 and never
            // triggers the summary warning; with threshold 3, the fourth consecutive call returns
            // true.
            return (Arrays.binarySearch(SUPPRESSED_CODE_ARRAY, code) >= 0) && (++logCount > THRESHOLD);
        }
        else {
            int previousLogCount = logCount;
            logCount = 1;

            // Example: five consecutive calls for a listed code leave logCount at 5, so the next
            // new code logs that 2 were suppressed.
            if ((previousLogCount > THRESHOLD) && (LOG.isWarnEnabled())) {
                LOG.warn("LOG_SUPPRESSION", previousLogCount - THRESHOLD, lastCode);
            }

            lastCode = code;
            return false;
        }
    }
}
