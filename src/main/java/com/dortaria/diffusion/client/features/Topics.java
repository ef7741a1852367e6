package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.features.control.topics.views.TopicViews;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Feature for subscribing to topics, receiving their values, updating and
 * fetching topics, and managing topic views.
 *
 */
public interface Topics extends Feature, TopicViews {

    /**
     * Add a stream that receives the values of topics matching a selector.
     *
     * @param selector The topic selector
     * @param valueClass The class to read values as
     * @param stream The stream
     * @param <V> The value type
     * @throws SessionClosedException If the session is closed
     */
    <V> void addStream(TopicSelector selector, Class<? extends V> valueClass, ValueStream<V> stream)
        throws SessionClosedException;

    /**
     * Add a stream that receives the values of topics matching a selector.
     *
     * @param selector The topic selector expression
     * @param valueClass The class to read values as
     * @param stream The stream
     * @param <V> The value type
     * @throws IllegalArgumentException If the selector is invalid
     * @throws SessionClosedException If the session is closed
     */
    <V> void addStream(String selector, Class<? extends V> valueClass, ValueStream<V> stream)
        throws IllegalArgumentException, SessionClosedException;

    /**
     * Add a stream that receives the events of time series topics matching a
     * selector.
     *
     * @param selector The topic selector
     * @param eventValueClass The class to read event values as
     * @param stream The stream
     * @param <V> The event value type
     * @throws IllegalArgumentException If the event value class is not supported
     * @throws SessionClosedException If the session is closed
     */
    <V> void addTimeSeriesStream(
        TopicSelector selector,
        Class<? extends V> eventValueClass,
        ValueStream<TimeSeries.Event<V>> stream) throws IllegalArgumentException, SessionClosedException;

    /**
     * Add a stream that receives the events of time series topics matching a
     * selector.
     *
     * @param selector The topic selector expression
     * @param eventValueClass The class to read event values as
     * @param stream The stream
     * @param <V> The event value type
     * @throws IllegalArgumentException If the selector or the event value class is invalid
     * @throws SessionClosedException If the session is closed
     */
    <V> void addTimeSeriesStream(
        String selector,
        Class<? extends V> eventValueClass,
        ValueStream<TimeSeries.Event<V>> stream) throws IllegalArgumentException, SessionClosedException;

    /**
     * Remove a stream added by this feature.
     *
     * @param stream The stream
     * @throws SessionClosedException If the session is closed
     */
    void removeStream(Stream stream) throws SessionClosedException;

    /**
     * Add a stream that receives the values of subscribed topics that no
     * other stream receives.
     *
     * @param valueClass The class to read values as
     * @param stream The stream
     * @param <V> The value type
     * @throws SessionClosedException If the session is closed
     */
    <V> void addFallbackStream(Class<? extends V> valueClass, ValueStream<V> stream)
        throws SessionClosedException;

    /**
     * Subscribe to topics.
     *
     * @param selector The topic selector
     * @return A future that completes when the server has processed the request
     */
    CompletableFuture<?> subscribe(TopicSelector selector);

    /**
     * Subscribe to topics.
     *
     * @param selector The topic selector expression
     * @return A future that completes when the server has processed the request
     * @throws IllegalArgumentException If the selector is invalid
     */
    CompletableFuture<?> subscribe(String selector) throws IllegalArgumentException;

    /**
     * Unsubscribe from topics.
     *
     * @param selector The topic selector
     * @return A future that completes when the server has processed the request
     */
    CompletableFuture<?> unsubscribe(TopicSelector selector);

    /**
     * Unsubscribe from topics.
     *
     * @param selector The topic selector expression
     * @return A future that completes when the server has processed the request
     * @throws IllegalArgumentException If the selector is invalid
     */
    CompletableFuture<?> unsubscribe(String selector) throws IllegalArgumentException;

    /**
     * Subscribe to topics.
     *
     * @param selector The topic selector expression
     * @param callback Called when the server has processed the request
     * @throws IllegalArgumentException If the selector is invalid
     */
    void subscribe(String selector, CompletionCallback callback) throws IllegalArgumentException;

    /**
     * Subscribe to topics.
     *
     * @param selector The topic selector
     * @param callback Called when the server has processed the request
     */
    void subscribe(TopicSelector selector, CompletionCallback callback);

    /**
     * Subscribe to topics.
     *
     * @param selector The topic selector expression
     * @param context Passed to the callback
     * @param callback Called when the server has processed the request
     * @param <C> The context type
     * @throws IllegalArgumentException If the selector is invalid
     */
    <C> void subscribe(String selector, C context, CompletionContextCallback<C> callback)
        throws IllegalArgumentException;

    /**
     * Subscribe to topics.
     *
     * @param selector The topic selector
     * @param context Passed to the callback
     * @param callback Called when the server has processed the request
     * @param <C> The context type
     */
    <C> void subscribe(TopicSelector selector, C context, CompletionContextCallback<C> callback);

    /**
     * Unsubscribe from topics.
     *
     * @param selector The topic selector expression
     * @param callback Called when the server has processed the request
     * @throws IllegalArgumentException If the selector is invalid
     */
    void unsubscribe(String selector, CompletionCallback callback) throws IllegalArgumentException;

    /**
     * Unsubscribe from topics.
     *
     * @param selector The topic selector
     * @param callback Called when the server has processed the request
     */
    void unsubscribe(TopicSelector selector, CompletionCallback callback);

    /**
     * Unsubscribe from topics.
     *
     * @param selector The topic selector expression
     * @param context Passed to the callback
     * @param callback Called when the server has processed the request
     * @param <C> The context type
     * @throws IllegalArgumentException If the selector is invalid
     */
    <C> void unsubscribe(String selector, C context, CompletionContextCallback<C> callback)
        throws IllegalArgumentException;

    /**
     * Unsubscribe from topics.
     *
     * @param selector The topic selector
     * @param context Passed to the callback
     * @param callback Called when the server has processed the request
     * @param <C> The context type
     */
    <C> void unsubscribe(TopicSelector selector, C context, CompletionContextCallback<C> callback);

    /**
     * Set the value of a topic.
     *
     * @param topicName The topic path
     * @param valueClass The class of the value
     * @param value The value
     * @param <T> The value type
     * @return A future that completes when the topic has been set
     */
    <T> CompletableFuture<?> set(String topicName, Class<T> valueClass, T value);

    /**
     * Set the value of a topic if a constraint is satisfied.
     *
     * @param topicName The topic path
     * @param valueClass The class of the value
     * @param value The value
     * @param constraint The update constraint
     * @param <T> The value type
     * @return A future that completes when the topic has been set
     */
    <T> CompletableFuture<?> set(String topicName, Class<T> valueClass, T value, UpdateConstraint constraint);

    /**
     * Add a topic if there is none at the path, and set its value.
     *
     * @param topicName The topic path
     * @param specification The topic specification
     * @param valueClass The class of the value
     * @param value The value
     * @param <T> The value type
     * @return A future that completes with whether the topic was added
     */
    <T> CompletableFuture<TopicCreationResult> addAndSet(
        String topicName,
        TopicSpecification specification,
        Class<T> valueClass,
        T value);

    /**
     * Add a topic if there is none at the path, and set its value if a
     * constraint is satisfied.
     *
     * @param topicName The topic path
     * @param specification The topic specification
     * @param valueClass The class of the value
     * @param value The value
     * @param constraint The update constraint
     * @param <T> The value type
     * @return A future that completes with whether the topic was added
     */
    <T> CompletableFuture<TopicCreationResult> addAndSet(
        String topicName,
        TopicSpecification specification,
        Class<T> valueClass,
        T value,
        UpdateConstraint constraint);

    /**
     * Create a stream that updates an existing topic.
     *
     * @param path The topic path
     * @param valueClass The class of the values
     * @param <T> The value type
     * @return The update stream
     */
    <T> UpdateStream<T> createUpdateStream(String path, Class<T> valueClass);

    /**
     * Create a stream that updates an existing topic while a constraint is
     * satisfied.
     *
     * @param path The topic path
     * @param valueClass The class of the values
     * @param constraint The update constraint
     * @param <T> The value type
     * @return The update stream
     */
    <T> UpdateStream<T> createUpdateStream(String path, Class<T> valueClass, UpdateConstraint constraint);

    /**
     * Create a stream that adds a topic if there is none at the path, and
     * updates it.
     *
     * @param path The topic path
     * @param specification The topic specification
     * @param valueClass The class of the values
     * @param <T> The value type
     * @return The update stream
     */
    <T> UpdateStream<T> createUpdateStream(String path, TopicSpecification specification, Class<T> valueClass);

    /**
     * Create a stream that adds a topic if there is none at the path, and
     * updates it while a constraint is satisfied.
     *
     * @param path The topic path
     * @param specification The topic specification
     * @param valueClass The class of the values
     * @param constraint The update constraint
     * @param <T> The value type
     * @return The update stream
     */
    <T> UpdateStream<T> createUpdateStream(
        String path,
        TopicSpecification specification,
        Class<T> valueClass,
        UpdateConstraint constraint);

    /**
     * Apply a JSON patch to a JSON topic.
     *
     * @param path The topic path
     * @param patch The JSON patch
     * @return A future that completes with the result of the patch
     */
    CompletableFuture<TopicUpdate.JsonPatchResult> applyJsonPatch(String path, String patch);

    /**
     * Apply a JSON patch to a JSON topic if a constraint is satisfied.
     *
     * @param path The topic path
     * @param patch The JSON patch
     * @param constraint The update constraint
     * @return A future that completes with the result of the patch
     */
    CompletableFuture<TopicUpdate.JsonPatchResult> applyJsonPatch(
        String path,
        String patch,
        UpdateConstraint constraint);

    /**
     * @return A new fetch request with default settings
     */
    FetchRequest<Void> fetchRequest();

    /**
     * The reason a stream was told of an unsubscription.
     */
    enum UnsubscribeReason {
        /** The session asked to unsubscribe. */
        REQUESTED,

        /** Another session unsubscribed this session. */
        CONTROL,

        /** The topic was removed. */
        REMOVAL,

        /** The session is no longer authorized to read the topic. */
        AUTHORIZATION,

        /** The server gave a reason this version of the API does not know. */
        UNKNOWN_UNSUBSCRIBE_REASON,

        /** The server unsubscribed the session because its queue was too full. */
        BACK_PRESSURE,

        /** The topic is now delivered to another stream. */
        STREAM_CHANGE,

        /** The subscriptions of the session are being refreshed. */
        SUBSCRIPTION_REFRESH
    }

    /**
     * A stream that is told of subscriptions and unsubscriptions.
     */
    interface SubscriberStream extends Stream {

        /**
         * Called when the session subscribes to a topic the stream selects.
         *
         * @param topicPath The topic path
         * @param specification The topic specification
         */
        void onSubscription(String topicPath, TopicSpecification specification);

        /**
         * Called when the session unsubscribes from a topic the stream selects.
         *
         * @param topicPath The topic path
         * @param specification The topic specification
         * @param reason The reason
         */
        void onUnsubscription(String topicPath, TopicSpecification specification, UnsubscribeReason reason);
    }

    /**
     * A stream that receives topic values.
     *
     * @param <V> The value type
     */
    interface ValueStream<V> extends SubscriberStream {

        /**
         * Called when a topic the stream selects has a new value.
         *
         * @param topicPath The topic path
         * @param specification The topic specification
         * @param oldValue The previous value, or null if there was none
         * @param newValue The new value
         */
        void onValue(String topicPath, TopicSpecification specification, V oldValue, V newValue);
    }

    /**
     * Callback for operations that complete.
     */
    interface CompletionCallback extends Callback {

        /**
         * Called when the operation completes.
         */
        void onComplete();
    }

    /**
     * Callback for operations that complete, with a context.
     *
     * @param <C> The context type
     */
    interface CompletionContextCallback<C> extends ContextCallback<C> {

        /**
         * Called when the operation completes.
         *
         * @param context The context
         */
        void onComplete(C context);
    }

    /**
     * An immutable request to fetch topics. Each method returns a new request.
     *
     * @param <V> The value type of the results
     */
    interface FetchRequest<V> {

        /**
         * The topic types that can be fetched.
         */
        Set<TopicType> ALL_TYPES = Collections.unmodifiableSet(EnumSet.of(
            TopicType.JSON,
            TopicType.STRING,
            TopicType.INT64,
            TopicType.DOUBLE,
            TopicType.BINARY,
            TopicType.RECORD_V2,
            TopicType.TIME_SERIES));

        /**
         * @param topicPath The first topic path to include
         * @return A new request
         */
        FetchRequest<V> from(String topicPath);

        /**
         * @param topicPath The topic path that all results follow
         * @return A new request
         */
        FetchRequest<V> after(String topicPath);

        /**
         * @param topicPath The last topic path to include
         * @return A new request
         */
        FetchRequest<V> to(String topicPath);

        /**
         * @param topicPath The topic path that all results precede
         * @return A new request
         */
        FetchRequest<V> before(String topicPath);

        /**
         * @param topicTypes The topic types to fetch, a non-empty subset of {@link #ALL_TYPES}
         * @return A new request
         * @throws IllegalArgumentException If the types are empty or invalid
         */
        FetchRequest<V> topicTypes(Set<TopicType> topicTypes) throws IllegalArgumentException;

        /**
         * @param valueClass The class to read values as, or null to fetch no values
         * @param <T> The value type
         * @return A new request
         * @throws IllegalArgumentException If no selected topic type can be read as the class
         */
        <T> FetchRequest<T> withValues(Class<? extends T> valueClass) throws IllegalArgumentException;

        /**
         * @return A new request that also fetches topic properties
         */
        FetchRequest<V> withProperties();

        /**
         * @param number The number of topics to fetch from the start of the range
         * @return A new request
         */
        FetchRequest<V> first(int number);

        /**
         * @param number The number of topics to fetch from the end of the range
         * @return A new request
         */
        FetchRequest<V> last(int number);

        /**
         * @param maximumSize The maximum size of the result, in bytes
         * @return A new request
         */
        FetchRequest<V> maximumResultSize(int maximumSize);

        /**
         * @param deepBranchDepth The number of levels queried in a deep branch
         * @param deepBranchLimit The maximum number of deep branches returned
         * @return A new request
         */
        FetchRequest<V> limitDeepBranches(int deepBranchDepth, int deepBranchLimit);

        /**
         * @return A new request that also fetches unpublished delayed topics
         */
        FetchRequest<V> withUnpublishedDelayedTopics();

        /**
         * Fetch the topics matching a selector.
         *
         * @param topics The topic selector
         * @return A future that completes with the result
         */
        CompletableFuture<FetchResult<V>> fetch(TopicSelector topics);

        /**
         * Fetch the topics matching a selector.
         *
         * @param topics The topic selector expression
         * @return A future that completes with the result
         * @throws IllegalArgumentException If the selector is invalid
         */
        CompletableFuture<FetchResult<V>> fetch(String topics) throws IllegalArgumentException;
    }

    /**
     * The result of a fetch request.
     *
     * @param <V> The value type
     */
    interface FetchResult<V> {

        /**
         * @return The fetched topics
         */
        List<TopicResult<V>> results();

        /**
         * @return True if there are more results to fetch
         */
        boolean hasMore();

        /**
         * @return The number of results
         */
        int size();

        /**
         * @return True if there are no results
         */
        boolean isEmpty();

        /**
         * A fetched topic.
         *
         * @param <V> The value type
         */
        interface TopicResult<V> {

            /**
             * @return The topic path
             */
            String path();

            /**
             * @return The topic type
             */
            TopicType type();

            /**
             * @return The value, or null if values were not fetched
             */
            V value();

            /**
             * @return The topic specification
             */
            TopicSpecification specification();
        }
    }
}
