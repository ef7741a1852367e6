package com.dortaria.diffusion.client.features.control.topics;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.features.Callback;
import com.dortaria.diffusion.client.features.ContextCallback;
import com.dortaria.diffusion.client.features.RegisteredHandler;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

/**
 * Feature that allows a session to subscribe other sessions to topics and
 * to route their subscriptions.
 */
public interface SubscriptionControl extends Feature {

    /**
     * Register a handler of routing subscription requests for a branch of
     * the topic tree.
     *
     * @param topicPath the path of the branch
     * @param handler the handler to register
     * @return a future that completes with the registration of the handler
     */
    CompletableFuture<Registration> addRoutingSubscriptionHandler(
        String topicPath,
        RoutingSubscriptionRequest.RoutingHandler handler);

    /**
     * Register a handler of routing subscription requests for a branch of
     * the topic tree.
     *
     * @param topicPath the path of the branch
     * @param handler the handler to register
     * @throws SessionClosedException if the session is closed
     */
    void addRoutingSubscriptionHandler(
        String topicPath,
        RoutingSubscriptionRequest.Handler handler) throws SessionClosedException;

    /**
     * Subscribe a session to topics.
     *
     * @param sessionId the session
     * @param topics the topic selector expression
     * @return a future that completes when the session has been subscribed
     * @throws IllegalArgumentException if the selector is invalid
     * @throws SessionClosedException if this session is closed
     */
    CompletableFuture<?> subscribe(SessionId sessionId, String topics)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Subscribe a session to topics.
     *
     * @param sessionId the session
     * @param topics the topic selector
     * @return a future that completes when the session has been subscribed
     * @throws SessionClosedException if this session is closed
     */
    CompletableFuture<?> subscribe(SessionId sessionId, TopicSelector topics) throws SessionClosedException;

    /**
     * Subscribe a session to topics.
     *
     * @param sessionId the session
     * @param topics the topic selector expression
     * @param callback the callback to notify
     * @throws IllegalArgumentException if the selector is invalid
     * @throws SessionClosedException if this session is closed
     */
    void subscribe(SessionId sessionId, String topics, SubscriptionCallback callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Subscribe a session to topics.
     *
     * @param sessionId the session
     * @param topics the topic selector
     * @param callback the callback to notify
     * @throws SessionClosedException if this session is closed
     */
    void subscribe(SessionId sessionId, TopicSelector topics, SubscriptionCallback callback)
        throws SessionClosedException;

    /**
     * Subscribe a session to topics, with a context.
     *
     * @param sessionId the session
     * @param topics the topic selector expression
     * @param context the context passed to the callback
     * @param callback the callback to notify
     * @param <C> the context type
     * @throws IllegalArgumentException if the selector is invalid
     * @throws SessionClosedException if this session is closed
     */
    <C> void subscribe(SessionId sessionId, String topics, C context, SubscriptionContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Subscribe a session to topics, with a context.
     *
     * @param sessionId the session
     * @param topics the topic selector
     * @param context the context passed to the callback
     * @param callback the callback to notify
     * @param <C> the context type
     * @throws SessionClosedException if this session is closed
     */
    <C> void subscribe(SessionId sessionId, TopicSelector topics, C context, SubscriptionContextCallback<C> callback)
        throws SessionClosedException;

    /**
     * Unsubscribe a session from topics.
     *
     * @param sessionId the session
     * @param topics the topic selector expression
     * @return a future that completes when the session has been unsubscribed
     * @throws IllegalArgumentException if the selector is invalid
     * @throws SessionClosedException if this session is closed
     */
    CompletableFuture<?> unsubscribe(SessionId sessionId, String topics)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Unsubscribe a session from topics.
     *
     * @param sessionId the session
     * @param topics the topic selector
     * @return a future that completes when the session has been unsubscribed
     * @throws SessionClosedException if this session is closed
     */
    CompletableFuture<?> unsubscribe(SessionId sessionId, TopicSelector topics) throws SessionClosedException;

    /**
     * Unsubscribe a session from topics.
     *
     * @param sessionId the session
     * @param topics the topic selector expression
     * @param callback the callback to notify
     * @throws IllegalArgumentException if the selector is invalid
     * @throws SessionClosedException if this session is closed
     */
    void unsubscribe(SessionId sessionId, String topics, SubscriptionCallback callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Unsubscribe a session from topics.
     *
     * @param sessionId the session
     * @param topics the topic selector
     * @param callback the callback to notify
     * @throws SessionClosedException if this session is closed
     */
    void unsubscribe(SessionId sessionId, TopicSelector topics, SubscriptionCallback callback)
        throws SessionClosedException;

    /**
     * Unsubscribe a session from topics, with a context.
     *
     * @param sessionId the session
     * @param topics the topic selector expression
     * @param context the context passed to the callback
     * @param callback the callback to notify
     * @param <C> the context type
     * @throws IllegalArgumentException if the selector is invalid
     * @throws SessionClosedException if this session is closed
     */
    <C> void unsubscribe(SessionId sessionId, String topics, C context, SubscriptionContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Unsubscribe a session from topics, with a context.
     *
     * @param sessionId the session
     * @param topics the topic selector
     * @param context the context passed to the callback
     * @param callback the callback to notify
     * @param <C> the context type
     * @throws SessionClosedException if this session is closed
     */
    <C> void unsubscribe(SessionId sessionId, TopicSelector topics, C context, SubscriptionContextCallback<C> callback)
        throws SessionClosedException;

    /**
     * Subscribe the sessions selected by a filter to topics.
     *
     * @param filter the session filter
     * @param topics the topic selector expression
     * @return a future that completes with the result of the operation
     * @throws IllegalArgumentException if the selector is invalid
     */
    CompletableFuture<SubscriptionByFilterResult> subscribeByFilter(String filter, String topics)
        throws IllegalArgumentException;

    /**
     * Subscribe the sessions selected by a filter to topics.
     *
     * @param filter the session filter
     * @param topics the topic selector
     * @return a future that completes with the result of the operation
     */
    CompletableFuture<SubscriptionByFilterResult> subscribeByFilter(String filter, TopicSelector topics);

    /**
     * Subscribe the sessions selected by a filter to topics.
     *
     * @param filter the session filter
     * @param topics the topic selector expression
     * @param callback the callback to notify
     * @throws IllegalArgumentException if the selector is invalid
     * @throws SessionClosedException if this session is closed
     */
    void subscribeByFilter(String filter, String topics, SubscriptionByFilterCallback callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Subscribe the sessions selected by a filter to topics.
     *
     * @param filter the session filter
     * @param topics the topic selector
     * @param callback the callback to notify
     * @throws SessionClosedException if this session is closed
     */
    void subscribeByFilter(String filter, TopicSelector topics, SubscriptionByFilterCallback callback)
        throws SessionClosedException;

    /**
     * Subscribe the sessions selected by a filter to topics, with a context.
     *
     * @param filter the session filter
     * @param topics the topic selector expression
     * @param context the context passed to the callback
     * @param callback the callback to notify
     * @param <C> the context type
     * @throws IllegalArgumentException if the selector is invalid
     * @throws SessionClosedException if this session is closed
     */
    <C> void subscribeByFilter(
        String filter,
        String topics,
        C context,
        SubscriptionByFilterContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Subscribe the sessions selected by a filter to topics, with a context.
     *
     * @param filter the session filter
     * @param topics the topic selector
     * @param context the context passed to the callback
     * @param callback the callback to notify
     * @param <C> the context type
     * @throws SessionClosedException if this session is closed
     */
    <C> void subscribeByFilter(
        String filter,
        TopicSelector topics,
        C context,
        SubscriptionByFilterContextCallback<C> callback)
        throws SessionClosedException;

    /**
     * Unsubscribe the sessions selected by a filter from topics.
     *
     * @param filter the session filter
     * @param topics the topic selector expression
     * @return a future that completes with the result of the operation
     * @throws IllegalArgumentException if the selector is invalid
     */
    CompletableFuture<SubscriptionByFilterResult> unsubscribeByFilter(String filter, String topics)
        throws IllegalArgumentException;

    /**
     * Unsubscribe the sessions selected by a filter from topics.
     *
     * @param filter the session filter
     * @param topics the topic selector
     * @return a future that completes with the result of the operation
     */
    CompletableFuture<SubscriptionByFilterResult> unsubscribeByFilter(String filter, TopicSelector topics);

    /**
     * Unsubscribe the sessions selected by a filter from topics.
     *
     * @param filter the session filter
     * @param topics the topic selector expression
     * @param callback the callback to notify
     * @throws IllegalArgumentException if the selector is invalid
     * @throws SessionClosedException if this session is closed
     */
    void unsubscribeByFilter(String filter, String topics, SubscriptionByFilterCallback callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Unsubscribe the sessions selected by a filter from topics.
     *
     * @param filter the session filter
     * @param topics the topic selector
     * @param callback the callback to notify
     * @throws SessionClosedException if this session is closed
     */
    void unsubscribeByFilter(String filter, TopicSelector topics, SubscriptionByFilterCallback callback)
        throws SessionClosedException;

    /**
     * Unsubscribe the sessions selected by a filter from topics, with a context.
     *
     * @param filter the session filter
     * @param topics the topic selector expression
     * @param context the context passed to the callback
     * @param callback the callback to notify
     * @param <C> the context type
     * @throws IllegalArgumentException if the selector is invalid
     * @throws SessionClosedException if this session is closed
     */
    <C> void unsubscribeByFilter(
        String filter,
        String topics,
        C context,
        SubscriptionByFilterContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Unsubscribe the sessions selected by a filter from topics, with a context.
     *
     * @param filter the session filter
     * @param topics the topic selector
     * @param context the context passed to the callback
     * @param callback the callback to notify
     * @param <C> the context type
     * @throws SessionClosedException if this session is closed
     */
    <C> void unsubscribeByFilter(
        String filter,
        TopicSelector topics,
        C context,
        SubscriptionByFilterContextCallback<C> callback)
        throws SessionClosedException;

    /**
     * Callback for a subscription operation on a session.
     */
    interface SubscriptionCallback extends Callback {

        /**
         * Called when the operation has completed.
         */
        void onComplete();
    }

    /**
     * Callback for a subscription operation on a session, with a context.
     *
     * @param <C> the context type
     */
    interface SubscriptionContextCallback<C> extends ContextCallback<C> {

        /**
         * Called when the operation has completed.
         *
         * @param context the context
         */
        void onComplete(C context);
    }

    /**
     * The result of a subscription operation on the sessions selected by a
     * filter.
     */
    interface SubscriptionByFilterResult {

        /**
         * @return the number of sessions selected by the filter
         */
        int numberSelected();
    }

    /**
     * Callback for a subscription operation on the sessions selected by a
     * filter.
     */
    interface SubscriptionByFilterCallback extends com.dortaria.diffusion.client.callbacks.Callback {

        /**
         * Called when the operation has completed.
         *
         * @param numberSelected the number of sessions selected by the filter
         */
        void onComplete(int numberSelected);

        /**
         * Called when the server rejected the filter.
         *
         * @param errors the errors found in the filter
         */
        void onRejected(Collection<ErrorReport> errors);
    }

    /**
     * Callback for a subscription operation on the sessions selected by a
     * filter, with a context.
     *
     * @param <C> the context type
     */
    interface SubscriptionByFilterContextCallback<C>
        extends com.dortaria.diffusion.client.callbacks.ContextCallback<C> {

        /**
         * Called when the operation has completed.
         *
         * @param context the context
         * @param numberSelected the number of sessions selected by the filter
         */
        void onComplete(C context, int numberSelected);

        /**
         * Called when the server rejected the filter.
         *
         * @param context the context
         * @param errors the errors found in the filter
         */
        void onRejected(C context, Collection<ErrorReport> errors);
    }

    /**
     * A request to route a session's subscription to a topic.
     */
    interface RoutingSubscriptionRequest {

        /**
         * @return the session that requested the subscription
         */
        SessionId getSessionId();

        /**
         * @return the path of the routing topic
         */
        String getTopicPath();

        /**
         * Route the subscription to a topic.
         *
         * @param topicPath the path of the topic to route to
         * @return a future that completes when the subscription has been routed
         */
        CompletableFuture<?> route(String topicPath);

        /**
         * Defer the subscription.
         *
         * @return a future that completes when the request has been deferred
         */
        CompletableFuture<?> defer();

        /**
         * Route the subscription to a topic.
         *
         * @param topicPath the path of the topic to route to
         * @param callback the callback to notify
         * @throws SessionClosedException if this session is closed
         */
        void route(String topicPath, SubscriptionCallback callback) throws SessionClosedException;

        /**
         * Route the subscription to a topic, with a context.
         *
         * @param topicPath the path of the topic to route to
         * @param context the context passed to the callback
         * @param callback the callback to notify
         * @param <C> the context type
         * @throws SessionClosedException if this session is closed
         */
        <C> void route(String topicPath, C context, SubscriptionContextCallback<C> callback)
            throws SessionClosedException;

        /**
         * Stream of routing subscription requests.
         */
        interface RoutingHandler extends Stream {

            /**
             * Called when a session subscribes to a routing topic.
             *
             * @param request the request, which must be routed or deferred
             */
            void onSubscriptionRequest(RoutingSubscriptionRequest request);
        }

        /**
         * Handler of routing subscription requests.
         */
        interface Handler {

            /**
             * Called when the handler has been registered.
             *
             * @param topicPath the path of the branch
             * @param registeredHandler the registration, which can be closed
             */
            void onActive(String topicPath, RegisteredHandler registeredHandler);

            /**
             * Called when a session subscribes to a routing topic.
             *
             * @param request the request, which must be routed or deferred
             */
            void onSubscriptionRequest(RoutingSubscriptionRequest request);

            /**
             * Called when the handler has been closed.
             *
             * @param topicPath the path of the branch
             */
            void onClose(String topicPath);
        }
    }
}
