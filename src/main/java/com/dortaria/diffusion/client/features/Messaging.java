package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionId;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request-response messaging feature.
 *
 */
public interface Messaging extends Feature {

    /**
     * Send a request to a path.
     *
     * @param <T> The request message type
     * @param <R> The response message type
     *
     * @param path The path
     * @param request The request message
     * @param requestType The request type
     * @param responseType The response type
     *
     * @return a future that completes with the response
     */
    <T, R> CompletableFuture<R> sendRequest(String path, T request, Class<T> requestType, Class<R> responseType);

    /**
     * Set the stream that handles requests for a path.
     *
     * @param <T> The request message type
     * @param <R> The response message type
     *
     * @param path The path
     * @param requestType The request type
     * @param responseType The response type
     * @param stream The stream that will provide the response.
     *
     * @return The previous stream
     */
    <T, R> RequestStream<?, ?> setRequestStream(String path, Class<? extends T> requestType, Class<? super R> responseType, RequestStream<T, R> stream);

    /**
     * Remove the stream for a specific path.
     *
     * @param path Identifies the stream
     *
     * @return The stream removed
     */
    RequestStream<?, ?> removeRequestStream(String path);


    /**
     * Send a request to the specified session.
     *
     * @param <T> The request message type
     * @param <R> The response message type
     *
     * @param to The recipient session id
     * @param path The path
     * @param request The request message
     * @param requestType The request type
     * @param responseType The response type
     *
     * @return a future that completes with the response
     */
    <T, R> CompletableFuture<R> sendRequest(SessionId to, String path, T request, Class<T> requestType, Class<R> responseType);

    /**
     * Add a handler that will handle request-response messages.
     *
     * @param <T> The request message type
     * @param <R> The response message type
     *
     * @param path The path
     * @param requestType The request type
     * @param responseType The response type
     * @param handler The handler that will be called when a request is received
     * @param selector Session properties to supply with requests
     *
     * @return The handle needed to close the registration later
     */
    <T, R> CompletableFuture<Registration> addRequestHandler(
        String path,
        Class<? extends T> requestType,
        Class<? super R> responseType,
        RequestHandler<T, R> handler,
        String... selector);

    /**
     * Send a request to all sessions that match a filter.
     *
     * @param <T> The request message type
     * @param <R> The response message type
     *
     * @param filter The filter that selects sessions
     * @param path The path for the request
     * @param request The request message
     * @param requestType The request type
     * @param responseType The response type
     * @param callback The callback that will be called when each response is received
     *
     * @return a future for the number of sessions the request was sent to
     */
    <T, R> CompletableFuture<Integer> sendRequestToFilter(
        String filter,
        String path,
        T request,
        Class<T> requestType,
        Class<R> responseType,
        FilteredRequestCallback<? super R> callback);

    /**
     * A stream handling requests sent to a path.
     *
     * @param <T> The request message type
     * @param <R> The response message type
     */
    interface RequestStream<T, R> extends Stream {

        /**
         * Called when a request is received.
         *
         * @param path The path
         * @param request The request message
         * @param responder Used to respond to the request
         */
        void onRequest(String path, T request, final Responder<R> responder);

        /**
         * The responder to a request.
         *
         * @param <R> The response message
         */
        interface Responder<R> {
            /**
             * Send a successful response.
             *
             * @param responseMessage The response message
             */
            void respond(R responseMessage);

            /**
             * Reject the request.
             *
             * @param reason The reason for rejection
             */
            void reject(String reason);
        }

    }

    /**
     * Callback for responses to a request sent to a filter.
     */
    interface FilteredRequestCallback<R> extends Stream {

        /**
         * Called when a response is received from a session.
         *
         * @param sessionId The identifier of the session that responded
         * @param response The response from the session
         */
        void onResponse(SessionId sessionId, R response);

        /**
         * Called if a session failed to respond.
         *
         * @param sessionId The identifier of the session that failed to respond
         * @param e An exception describing the error.
         */
        void onResponseError(SessionId sessionId, Throwable e);

        /**
         * Called when the stream is closed.
         */
        @Override
        @Deprecated
        void onClose();

        /**
         * Called when there is an error.
         *
         * @param errorReason The error reason.
         */
        @Override
        @Deprecated
        void onError(ErrorReason errorReason);

        /**
         * Default {@link FilteredRequestCallback} handling.
         */
        class Default<R> extends Stream.Default implements FilteredRequestCallback<R> {
            /**
             * The logger is named after this nested class, so its level can be set apart from
             * other defaults.
             */
            private static final Logger LOG = LoggerFactory.getLogger(FilteredRequestCallback.Default.class);

            @Override
            public void onResponse(SessionId sessionId, R response) {
                // Logs at debug and keeps nothing. Override this to use the responses. With the
                // placeholder form, the response's toString runs only when debug is enabled.
                LOG.debug("Response received: {} from session {}", response, sessionId);
            }

            @Override
            public void onResponseError(SessionId sessionId, Throwable e) {
                // SLF4J treats a trailing Throwable beyond the placeholders as the exception, so
                // the stack trace is logged along with the session id.
                LOG.warn("Error on response from session {}", sessionId, e);
            }
        }
    }

    /**
     * A handler for request messages.
     *
     * @param <T> Request type.
     * @param <R> Response type.
     */
    interface RequestHandler<T, R> extends Stream {

        /**
         * Called when a request is received.
         *
         * @param request The request message
         * @param requestContext Context of the request
         * @param responder A responder with which to respond to the request.
         */
        void onRequest(T request, RequestContext requestContext, Responder<R> responder);

        /**
         * Context of this request.
         */
        interface RequestContext {

            /**
             * Return the id of the requesting session.
             *
             * @return the id of the requesting session.
             */
            SessionId getSessionId();

            /**
             * Return the path.
             *
             * @return The path
             */
            String getPath();

            /**
             * Get properties of the session associated with this context.
             *
             * @return The session properties
             */
            Map<String, String> getSessionProperties();

        }

        /**
         * The responder to a request.
         *
         * @param <R> The response message
         */
        interface Responder<R> {

            /**
             * Respond with a response.
             *
             * @param response The response
             */
            void respond(R response);

            /**
             * Respond that the request was not accepted.
             *
             * @param description A description of the request rejection.
             */
            void reject(String description);

        }

    }
}
