package com.dortaria.diffusion.client.features.control.topics;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionId;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Feature that allows a session to handle requests sent to a path and to
 * send requests to the sessions selected by a filter.
 */
public interface MessagingControl extends Feature {

    /**
     * Register a handler for requests sent to a path.
     *
     * @param path the path
     * @param requestType the request type
     * @param responseType the response type
     * @param handler the handler to register
     * @param sessionProperties the session properties to pass to the handler
     * @param <T> the request type
     * @param <R> the response type
     * @return a future that completes with the registration of the handler
     */
    <T, R> CompletableFuture<Registration> addRequestHandler(
        String path,
        Class<? extends T> requestType,
        Class<? super R> responseType,
        RequestHandler<T, R> handler,
        String... sessionProperties);

    /**
     * Send a request to the sessions selected by a filter.
     *
     * @param filter the session filter
     * @param path the path to send the request to
     * @param request the request
     * @param requestType the request type
     * @param responseType the response type
     * @param callback the callback to notify with the responses
     * @param <T> the request type
     * @param <R> the response type
     * @return a future that completes with the number of sessions selected
     */
    <T, R> CompletableFuture<Integer> sendRequestToFilter(
        String filter,
        String path,
        T request,
        Class<T> requestType,
        Class<R> responseType,
        FilteredRequestCallback<? super R> callback);

    /**
     * A handler for requests.
     *
     * @param <T> the request type
     * @param <R> the response type
     */
    interface RequestHandler<T, R> extends Stream {

        /**
         * Called when a request is received.
         *
         * @param request the request
         * @param context the context of the request
         * @param responder the responder with which to respond
         */
        void onRequest(T request, RequestContext context, Responder<R> responder);

        /**
         * The context of a request.
         */
        interface RequestContext {

            /**
             * @return the id of the requesting session
             */
            SessionId getSessionId();

            /**
             * @return the path the request was sent to
             */
            String getPath();

            /**
             * @return the requested properties of the requesting session
             */
            Map<String, String> getSessionProperties();
        }

        /**
         * Responds to a request.
         *
         * @param <R> the response type
         */
        interface Responder<R> {

            /**
             * Send a response.
             *
             * @param response the response
             */
            void respond(R response);

            /**
             * Reject the request.
             *
             * @param message the reason for rejection
             */
            void reject(String message);
        }
    }

    /**
     * Callback for responses to a request sent to a filter.
     *
     * @param <R> the response type
     */
    interface FilteredRequestCallback<R> extends Stream {

        /**
         * Called when a session responds.
         *
         * @param sessionId the session
         * @param response the response
         */
        void onResponse(SessionId sessionId, R response);

        /**
         * Called when a session fails to respond.
         *
         * @param sessionId the session
         * @param throwable the error
         */
        void onResponseError(SessionId sessionId, Throwable throwable);
    }
}
