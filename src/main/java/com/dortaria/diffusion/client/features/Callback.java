package com.dortaria.diffusion.client.features;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base interface for objects that can handle operations completing.
 *
 */
public interface Callback {

    /**
     * Called when a {@link Callback} will not be called.
     */
    void onDiscard();

    /**
     * Default {@link Callback} handling.
     */
    abstract class Default implements Callback {

        /**
         * Abstract, so subclasses must supply the completion methods and may inherit this discard
         * handling.
         */
        private static final Logger LOG = LoggerFactory.getLogger(Default.class);

        @Override
        public void onDiscard() {
            // Logs at warn because the operation's outcome will never be reported.
            LOG.warn("{} - Callback discarded", this);
        }
    }

}
