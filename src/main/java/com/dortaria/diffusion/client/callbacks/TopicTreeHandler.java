package com.dortaria.diffusion.client.callbacks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callback for a handler registered on a branch of the topic tree.
 *
 */
public interface TopicTreeHandler {
    /**
     * Called when the handler is registered.
     *
     * @param path The topic path
     * @param registration A registration object that may be closed to stop the
     *        handler
     */
    void onRegistered(String path, Registration registration);

    /**
     * Called when the topic tree handler registered for a branch of the
     * topic tree is closed.
     *
     * @param path The topic path
     */
    void onClose(String path);

    /**
     * Called if there is an error with the handler.
     *
     * @param path The topic path
     * @param errorReason The error reason
     */
    void onError(String path, ErrorReason errorReason);

    /**
     * Default callback.
     */
    class Default implements TopicTreeHandler {
        /**
         * Default only logs. A subclass overrides the methods it needs to act on.
         */
        private static final Logger LOG = LoggerFactory.getLogger(Default.class);

        @Override
        public void onRegistered(String path, Registration registration) {
            // The registration is not kept, so this default never closes the handler itself.
            LOG.debug("{} - Topic tree handler registered for path {}", this, path);
        }

        @Override
        public void onClose(String path) {
            LOG.debug("{} - Topic tree handler closed for path {}", this, path);
        }

        @Override
        public void onError(String path, ErrorReason errorReason) {
            // Errors log at warn while registration and close log at debug. The handler's toString
            // identifies the instance.
            LOG.warn("{} - server handler error, topicPath={}, reason={}", this, path, errorReason);
        }
    }
}
