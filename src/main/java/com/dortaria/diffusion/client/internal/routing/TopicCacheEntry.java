package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.threads.InboundThreadOnly;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Cached topic related information with support for notifying streams of topic events.
 *
 */
@InboundThreadOnly
public interface TopicCacheEntry {

    /**
     * @return the topic path
     */
    String getTopicPath();

    /**
     * Notify initial streams of the subscription.
     *
     * @param fallbackStreams the current fallback streams
     * @param onClosedStream handler for subscriber streams that are closeed
     * @param onClosedFallbackStream handler for fallback streams that are closed
     */
    void notifyInitialStreamsOfSubscription(
            ImmutableSet<StreamProxy> fallbackStreams,
            Consumer<StreamProxy> onClosedStream,
            Consumer<StreamProxy> onClosedFallbackStream);

    /**
     * Notify a fallback streams of the subscription if there are no initial streams.
     *
     * @param fallbackStream the new fallback stream
     * @param onClosedFallbackStream handler for fallback streams that are closed
     */
    void notifyFallbackSubscription(
            StreamProxy fallbackStream,
            Consumer<StreamProxy> onClosedFallbackStream);

    /**
     * Notify initial streams of the unsubscription.
     *
     * @param reason the unsubscribe reason
     * @param fallbackStreams the current fallback streams
     * @param onClosedStream handler for subscriber streams that are closeed
     * @param onClosedFallbackStream handler for fallback streams that are closed
     */
    void notifyStreamsOfUnsubscription(
            Topics.UnsubscribeReason reason,
            ImmutableSet<StreamProxy> fallbackStreams,
            Consumer<StreamProxy> onClosedStream,
            Consumer<StreamProxy> onClosedFallbackStream);

    /**
     * Handle a topic update received as a full RECORD_V2 update.
     *
     * @param record the topic update in RECORD_V2 format
     * @param fallbackStreams the fallback streams
     * @param onClosedStream handler for subscriber streams that are closeed
     * @param onClosedFallbackStream handler for fallback streams that are closed
     */
    void handleValue(
            IBytes record,
            ImmutableSet<StreamProxy> fallbackStreams,
            Consumer<StreamProxy> onClosedStream,
            Consumer<StreamProxy> onClosedFallbackStream);

    /**
     * Handle a topic update received as a RECORD_V2 delta.
     *
     * @param recordDelta the topic update in RECORD_V2 delta format
     * @param fallbackStreams the fallback streams
     * @param onClosedStream handler for subscriber streams that are closeed
     * @param onClosedFallbackStream handler for fallback streams that are closed
     */
    void handleDelta(
            IBytes recordDelta,
            ImmutableSet<StreamProxy> fallbackStreams,
            Consumer<StreamProxy> onClosedStream,
            Consumer<StreamProxy> onClosedFallbackStream);

    /**
     * Add a new subscriber stream.
     *
     * @param streamProxy the new stream
     * @param fallbackStreams the current fallback streams
     * @param onClosedStream handler for subscriber streams that are closeed
     * @param onClosedFallbackStream handler for fallback streams that are closed
     */
    void addStream(
            StreamProxy streamProxy,
            ImmutableSet<StreamProxy> fallbackStreams,
            Consumer<StreamProxy> onClosedStream,
            Consumer<StreamProxy> onClosedFallbackStream);

    /**
     * Remove a stream.
     *
     * @param predicate predicate for streams to remove
     * @param fallbackStreams the current fallback streams
     * @param onClosedFallbackStream handler for fallback streams that are closed
     */
    void removeStream(
            Predicate<StreamProxy> predicate,
            ImmutableSet<StreamProxy> fallbackStreams,
            Consumer<StreamProxy> onClosedFallbackStream);
}
