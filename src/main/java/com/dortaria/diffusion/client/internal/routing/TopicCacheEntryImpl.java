package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.threads.InboundThreadOnly;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The implementation of the cached information about a topic.
 * <p>
 * Derived classes encapsulate topic data type specific functionality.
 *
 */
@InboundThreadOnly
abstract class TopicCacheEntryImpl implements TopicCacheEntry {

    private final String path;
    private final TopicSpecification specification;

    /**
     * Replaced on every change and never modified in place. While it is empty, delivery goes to
     * the fallback streams passed into each call instead.
     */
    private ImmutableSet<StreamProxy> proxies;

    /**
     * Constructor.
     *
     * @param topicPath the topic path
     * @param topicSpecification the topic specification
     * @param streamProxies the subscriber streams
     */
    TopicCacheEntryImpl(
            String topicPath,
            TopicSpecification topicSpecification,
            ImmutableSet<StreamProxy> streamProxies) {
        this.path = topicPath;
        this.specification = topicSpecification;
        this.proxies = streamProxies;
    }

    @Override
    public final String getTopicPath() {
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void notifyInitialStreamsOfSubscription(
            ImmutableSet<StreamProxy> fallbackStreams,
            Consumer<StreamProxy> onClosedStream,
            Consumer<StreamProxy> onClosedFallbackStream) {
        invokeStreams(
                fallbackStreams, onClosedStream, onClosedFallbackStream,
                a -> a.onSubscription(path, specification));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void notifyFallbackSubscription(
            StreamProxy fallbackStream,
            Consumer<StreamProxy> onClosedFallbackStream) {
        // A new fallback stream is served only while this entry has no subscriber streams. It also
        // receives the current value, if one is cached.
        if (useFallbackStreams() && isCompatibleStream(fallbackStream)) {
            notifySubscription(fallbackStream);
            // A stream that closed during its own callback is passed to the handler so the caller
            // can discard it.
            checkClosed(fallbackStream, onClosedFallbackStream);
        }
    }

    private void notifySubscription(StreamProxy stream) {
        stream.onSubscription(path, specification);
        // value streams are also given the current value, if any
        final IBytes value = currentValue();
        // A null value means nothing is cached, and only the subscription is delivered. Non-value
        // streams never receive the cached value here.
        if ((value != null) && (stream instanceof ValueStreamProxy)) {
            valueStreamOnValue((ValueStreamProxy) stream, path, specification, null, value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void notifyStreamsOfUnsubscription(
            Topics.UnsubscribeReason reason,
            ImmutableSet<StreamProxy> fallbackStreams,
            Consumer<StreamProxy> onClosedStream,
            Consumer<StreamProxy> onClosedFallbackStream) {
        invokeStreams(
                fallbackStreams,
                onClosedStream,
                onClosedFallbackStream,
                a -> a.onUnsubscription(path, specification, reason));
    }

    /**
     * Sends the action either to the compatible fallback streams or to every subscriber stream.
     * Subscriber streams are not filtered here, because the constructor and addStream filter them.
     */
    private void invokeStreams(
            ImmutableSet<StreamProxy> fallbackStreams,
            Consumer<StreamProxy> onClosedStream,
            Consumer<StreamProxy> onClosedFallbackStream,
            Consumer<StreamProxy> action) {
        if (useFallbackStreams()) {
            invokeCompatibleFallbackStreams(fallbackStreams, onClosedFallbackStream, action);
        }
        else {
            boolean someClosed = false;
            for (StreamProxy f: proxies) {
                action.accept(f);
                // Checked after each action so that a stream that closed in its callback is
                // reported. Closed streams are pruned in one pass after the loop, not during
                // iteration.
                someClosed |= checkClosed(f, onClosedStream);
            }
            if (someClosed) {
                // If this leaves no streams, later notifications go to the fallback streams.
                this.proxies = proxies.without(StreamProxy::isClosed);
            }
        }
    }

    private void invokeCompatibleFallbackStreams(
            ImmutableSet<StreamProxy> streamProxies,
            Consumer<StreamProxy> onClosedFallbackStream,
            Consumer<StreamProxy> action) {
        // The fallback set belongs to the caller. Closed fallback streams are only reported to the
        // handler and are not removed here.
        for (StreamProxy f: streamProxies) {
            if (isCompatibleStream(f)) {
                action.accept(f);
                checkClosed(f, onClosedFallbackStream);
            }
        }
    }

    private boolean isCompatibleStream(StreamProxy f) {
        // Non-value proxies are compatible with every topic.
        if (f instanceof ValueStreamProxy) {
            return isCompatibleStream((ValueStreamProxy) f, specification);
        }
        return true;
    }

    protected abstract <V> boolean isCompatibleStream(ValueStreamProxy<V> f, TopicSpecification specification);

    /**
     * Notify subscriber streams of a value update.
     *
     * @param record the RECORD_V2 representation of the new value
     * @param oldValue the old value
     * @param value the new value
     * @param fallbackStreams the fallback streams
     * @param onClosedStream handler for subscriber streams that are closeed
     * @param onClosedFallbackStream handler for fallback streams that are closed
     */
    protected final void notifyValue(
            IBytes record,
            IBytes oldValue,
            IBytes value,
            ImmutableSet<StreamProxy> fallbackStreams,
            Consumer<StreamProxy> onClosedStream,
            Consumer<StreamProxy> onClosedFallbackStream) {
        invokeStreams(
                fallbackStreams,
                onClosedStream,
                onClosedFallbackStream,
                s -> {
                    // Any proxy that is not a value proxy must be a TopicStreamProxy, otherwise
                    // the cast fails.
                    if (s instanceof ValueStreamProxy) {
                        valueStreamOnValue((ValueStreamProxy) s, path, specification, oldValue, value);
                    }
                    else {
                        ((TopicStreamProxy) s).onValue(path, specification, record);
                    }
                });
    }

    /**
     * Inform a subscriber value stream of a value update.
     */
    protected abstract <V> void valueStreamOnValue(
            ValueStreamProxy<V> proxy,
            String topicPath,
            TopicSpecification specification,
            IBytes oldValue,
            IBytes value);

    /**
     * Notify subscriber streams of a delta update.
     *
     * @param recordDelta the RECORD_V2 representation of the delta
     * @param delta the delta
     * @param oldValue the old value
     * @param value the new value
     * @param fallbackStreams the fallback streams
     * @param onClosedStream handler for subscriber streams that are closeed
     * @param onClosedFallbackStream handler for fallback streams that are closed
     */
    protected final void notifyDelta(
            IBytes recordDelta,
            BinaryDelta delta,
            IBytes oldValue,
            IBytes value,
            ImmutableSet<StreamProxy> fallbackStreams,
            Consumer<StreamProxy> onClosedStream,
            Consumer<StreamProxy> onClosedFallbackStream) {
        invokeStreams(
                fallbackStreams,
                onClosedStream,
                onClosedFallbackStream,
                s -> {
                    if (s instanceof ValueStreamProxy) {
                        valueStreamOnDelta((ValueStreamProxy) s, path, specification, delta, oldValue, value);
                    }
                    else {
                        // each topic stream gets its own copy of the delta
                        final IBytes copy = IBytes.toIBytes(recordDelta.toByteArray());
                        ((TopicStreamProxy) s).onDelta(path, specification, copy);
                    }
                });
    }

    /**
     * Notify subscriber streams of an error.
     *
     * @param fallbackStreams the fallback streams
     * @param onClosedStream handler for subscriber streams that are closeed
     * @param onClosedFallbackStream handler for fallback streams that are closed
     * @param reason the error reason
     */
    protected final void notifyError(
        ImmutableSet<StreamProxy> fallbackStreams,
        Consumer<StreamProxy> onClosedStream,
        Consumer<StreamProxy> onClosedFallbackStream,
        ErrorReason reason) {
        invokeStreams(fallbackStreams, onClosedStream, onClosedFallbackStream, s -> s.onError(reason));
    }

    /**
     * Inform a subscriber value stream of a delta update.
     */
    protected abstract <V> void valueStreamOnDelta(
            ValueStreamProxy<V> proxy,
            String topicPath,
            TopicSpecification specification,
            BinaryDelta delta,
            IBytes oldValue,
            IBytes value);

    /**
     * The subscriber set being empty is the only switch between subscriber delivery and fallback
     * delivery.
     */
    private boolean useFallbackStreams() {
        return proxies.isEmpty();
    }

    /**
     * Add a subscriber stream.
     * <p>
     * If the stream is a value stream it will be given the current value.
     * If there are fallback streams they will be 'unsubscribed' and the new stream subscribed.
     *
     * @param streamProxy the new stream
     * @param fallbackStreams the current fallback streams
     * @param onClosedStream handler for subscriber streams that are closeed
     * @param onClosedFallbackStream handler for fallback streams that are closed
     */
    @Override
    public final void addStream(
            StreamProxy streamProxy,
            ImmutableSet<StreamProxy> fallbackStreams,
            Consumer<StreamProxy> onClosedStream,
            Consumer<StreamProxy> onClosedFallbackStream) {
        // An incompatible stream is ignored without notification.
        if (isCompatibleStream(streamProxy)) {
            // Fallback streams are sent an unsubscription with reason STREAM_CHANGE, because once
            // this stream is added they stop receiving this topic.
            if (useFallbackStreams()) {
                // unsubscribe fallbacks
                invokeCompatibleFallbackStreams(
                    fallbackStreams, onClosedFallbackStream,
                    a -> a.onUnsubscription(path, specification, Topics.UnsubscribeReason.STREAM_CHANGE));
            }
            // A set identical to the previous one means the stream was already present, so a
            // duplicate add notifies nothing.
            final ImmutableSet<StreamProxy> previous = proxies;
            proxies = proxies.with(streamProxy);
            // the stream was actually added, notify it
            if (previous != proxies) {
                notifySubscription(streamProxy);
                if (checkClosed(streamProxy, onClosedStream)) {
                    // A stream that closes during its subscription callback is taken back out. The
                    // fallback streams are not notified again.
                    proxies = previous;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void removeStream(
            Predicate<StreamProxy> predicate,
            ImmutableSet<StreamProxy> fallbackStreams,
            Consumer<StreamProxy> onClosedFallbackStream) {
        // With no subscriber streams there is nothing to remove, and fallback streams are never
        // removed here.
        if (!useFallbackStreams()) {
            // Only the first matching stream is removed.
            proxies = proxies.withoutFirst(predicate);
            // Removing the last subscriber stream hands the topic over to the compatible fallback
            // streams. Each one is given the subscription and the current value.
            if (useFallbackStreams()) {
                invokeCompatibleFallbackStreams(
                    fallbackStreams,
                    onClosedFallbackStream,
                    this::notifySubscription);
            }
        }
    }

    /**
     * @return the current value
     */
    protected abstract IBytes currentValue();

    /**
     * Returns true after passing a closed stream to the handler, and returns false for an open
     * stream without calling the handler.
     */
    private static boolean checkClosed(StreamProxy stream, Consumer<StreamProxy> closedStreamHandler) {
        if (stream.isClosed()) {
            closedStreamHandler.accept(stream);
            return true;
        }
        return false;
    }

    /**
     * @return string representation of the cache entry
     */
    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder(128);
        sb.append(path).append(' ')
           .append(specification)
           .append(" -> ")
           .append(proxies.size()).append(" stream(s)");
        return sb.toString();
    }
}
