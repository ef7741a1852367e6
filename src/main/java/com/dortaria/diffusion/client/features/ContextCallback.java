package com.dortaria.diffusion.client.features;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base interface for objects that can handle operations completing, with an
 * application context.
 *
 * @param <C> The context type
 *
 */
public interface ContextCallback<C> {

    /**
     * Called when a {@link ContextCallback} will not be called.
     *
     * @param context The context provided when the operation was called
     */
    void onDiscard(C context);

    /**
     * Default {@link ContextCallback} handling.
     *
     * @param <C> The context type
     */
    abstract class Default<C> implements ContextCallback<C> {

        /**
         * Abstract, so subclasses must supply the completion methods and may inherit this discard
         * handling.
         */
        private static final Logger LOG = LoggerFactory.getLogger(Default.class);

        /**
         * The context is logged through its toString, so whatever the caller passed appears in the
         * warning. Override to act on a discard.
         */
        @Override
        public void onDiscard(C context) {
            // Logs at warn because the operation's outcome will never be reported.
            LOG.warn("{} - Callback discarded, context={}", this, context);
        }
    }

}
