package com.dortaria.diffusion.client.callbacks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base interface for streams and handlers that receive events until they
 * are closed.
 *
 */
public interface Stream {

    /**
     * Called when the stream is closed. No further calls are made to it.
     */
    void onClose();

    /**
     * Called when the stream is closed because of an error. No further calls
     * are made to it.
     *
     * @param errorReason The error reason
     */
    void onError(ErrorReason errorReason);

    /**
     * Default {@link Stream} handling.
     */
    class Default implements Stream {
        /**
         * Default only logs. A subclass overrides the methods it needs to act on.
         */
        private static final Logger LOG = LoggerFactory.getLogger(Default.class);

        /**
         * Closing does nothing but log, so a subclass that holds resources must override this.
         */
        @Override
        public void onClose() {
            // Including this in the message lets a subclass's toString identify which stream
            // closed.
            LOG.debug("{} - Stream closed", this);
        }

        @Override
        public void onError(ErrorReason errorReason) {
            // Errors log at warn while a normal close logs at debug.
            LOG.warn("{} - Stream error, reason={}", this, errorReason);
        }
    }
}
