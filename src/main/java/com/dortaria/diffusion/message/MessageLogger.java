package com.dortaria.diffusion.message;

import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses a ThreadLocal string buffer to log messages.
 */
public final class MessageLogger {

    private static final Logger LOG = LoggerFactory.getLogger(MessageLogger.class);
    private static final int INITIAL_BUFFER_SIZE = 1024;
    private static final int MAXIMUM_BUFFER_SIZE = 1048576;

    /*
     * Shares a StringBuilder instance between calls to appendMessage and
     * logMessages made on the same thread.
     */
    private static final FastThreadLocal<StringBuilder> STRING_BUILDER_THREAD_LOCAL = FastThreadLocal
        .withInitial(() -> new StringBuilder(INITIAL_BUFFER_SIZE));

    private MessageLogger() {
    }

    /**
     * Appends a messages to the string buffer for output in a subsequent
     * call to <code>logMessages</code> if debug level logging is enabled.
     *
     * @param message the message to stringify.
     */
    public static void appendMessage(Message message) {
        // Nothing is buffered unless debug is enabled, so callers can call this unconditionally.
        if (LOG.isDebugEnabled()) {
            STRING_BUILDER_THREAD_LOCAL.get().append('\n').append(message.toString());
        }
    }

    /**
     * Logs all message strings added to the string builder using
     * <code>appendMessage</code>, including the object and message count
     * passed as arguments.
     *
     * @param obj      the object associated with the logged messages.
     * @param messages the number of messages.
     */
    public static void logMessages(Object obj, int messages) {
        if (LOG.isDebugEnabled()) {
            final StringBuilder sb = STRING_BUILDER_THREAD_LOCAL.get();
            // The buffer begins with '\n', so each appended message appears on its own line.
            LOG.debug("{} writing {}: {}", obj, messages, sb);

            // Removing the builder lets the next call on this thread start afresh at 1024
            // characters, rather than keeping more than 1 MiB allocated.
            if (sb.capacity() > MAXIMUM_BUFFER_SIZE) {
                // don't keep around a large buffer on a thread local
                STRING_BUILDER_THREAD_LOCAL.remove();
            }
            else {
                // Clears the content but keeps the capacity for reuse on this thread.
                sb.setLength(0);
            }
        }
    }
}
