package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import java.io.IOException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.Selector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide access to a per-thread selectors that may be used for temporary
 * selection during {@link #getSelector()}, after which {@link
 * #returnSelector(Selector)} should be called.
 * <p>
 * This avoids creating a new selector for a one-time use.
 *
 */
/* package */final class ThreadTemporarySelector {
    private ThreadTemporarySelector() {
    }

    /**
     * Each thread keeps at most one selector, reused across getSelector calls until it fails.
     */
    private static final Logger LOG =
        LoggerFactory.getLogger(ThreadTemporarySelector.class);
    private static final FastThreadLocal<Selector> SELECTORS =
        new FastThreadLocal<>();

    /**
     * Obtain a private per-thread selector.
     *
     * @return the selector.
     * @throws IOException in case an I/O error occurs
     */
    /* package */static Selector getSelector() throws IOException {
        final Selector result = SELECTORS.get();
        if (result != null) {
            return result;
        }

        final Selector newSelector = Selector.open();
        SELECTORS.set(newSelector);
        return newSelector;
    }

    /**
     * Return the selector for reuse by this thread. It is discarded if it
     * can no longer be used.
     *
     * @param selector the obtained selector.
     */
    /* package */static void returnSelector(Selector selector) {
        // selectNow deregisters channels whose keys were cancelled, so the next user does not find
        // stale registrations; on success the selector stays cached.
        try {
            // flush cancelled keys from the selector
            selector.selectNow();
            return;
        } catch (final ClosedSelectorException e) {
            LOG.trace("Selector closed", e);
        } catch (final IOException e) {
            LOG.trace("Discarding temporary selector", e);
        }

        // A closed or failing selector is dropped from the thread-local, so the next getSelector
        // opens a fresh one.
        SELECTORS.remove();
    }
}
