package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.Feature;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface for verifying connectivity with the server.
 *
 */
public interface Pings extends Feature {
    /**
     * Send a ping to test the connection.
     *
     * @return A future that completes with the details of the ping response.
     */
    CompletableFuture<PingDetails> pingServer();

    /**
     * Send a ping to test the connection. This will return immediately
     * but make a callback when the ping comes back.
     *
     * @param callback The callback will be called after a ping is received
     */
    void pingServer(PingCallback callback);

    /**
     * Send a ping to test the connection. This will return immediately
     * but will make a callback when the ping comes back.
     *
     * @param context Application defined context used for the callback
     * @param callback The callback will be called after a ping is received
     * @param <C> The context type
     *
     */
    <C> void pingServer(C context, PingContextCallback<C> callback);

    /**
     * Callback for ping responses.
     *
     */
    interface PingCallback extends Callback {
        /**
         * Called when a response is received.
         *
         * @param details Details of the response
         */
        void onPingResponse(PingDetails details);

        /**
         * Default {@link PingCallback} handling.
         *
         */
        class Default extends Callback.Default implements PingCallback {
            /**
             * Each default has its own logger, so ping logging can be tuned apart from the discard
             * warning inherited from Callback.Default.
             */
            private static final Logger LOG = LoggerFactory.getLogger(PingCallback.Default.class);

            @Override
            public void onPingResponse(PingDetails message) {
                // Only logs at debug. The details, including round-trip time, are not kept, so
                // override this to use them.
                LOG.debug("{} - Ping response : {}", this, message);
            }
        }
    }

    /**
     * Callback for ping responses, with a context.
     *
     * @param <C> The context type
     *
     */
    interface PingContextCallback<C> extends ContextCallback<C> {
        /**
         * Called when a response is received.
         *
         * @param context Application defined context
         * @param details Details of the response
         */
        void onPingResponse(C context, PingDetails details);

        /**
         * Default {@link PingContextCallback} handling.
         *
         * @param <C> The type to provide a context for the callback
         *
         */
        class Default<C> extends ContextCallback.Default<C> implements PingContextCallback<C> {
            /**
             * The logger is named after this nested class, so its level can be set apart from the
             * non-context variant.
             */
            private static final Logger LOG = LoggerFactory.getLogger(PingContextCallback.Default.class);

            @Override
            public void onPingResponse(C context, PingDetails message) {
                // Logs the context through its toString and keeps neither context nor details.
                // Override this to act on the response.
                LOG.debug("{} - Ping response {}, context={}", this, message, context);
            }
        }
    }

    /**
     * The details of a ping response.
     *
     */
    interface PingDetails {
        /**
         * The timestamp of the ping.
         *
         * @return the timestamp
         */
        long getTimestamp();

        /**
         * The time it took to make the round trip to the server.
         *
         * @return the round trip time
         */
        long getRoundTripTime();
    }
}
