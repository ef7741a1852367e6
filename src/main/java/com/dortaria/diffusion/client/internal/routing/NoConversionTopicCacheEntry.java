/*
 * Serves topics whose bytes are handed to streams unchanged and without a retained value. The
 * constructor keeps only value streams typed exactly as Bytes or IBytes, together with all other
 * proxy kinds. Value and delta bytes go straight to the superclass notify methods, with no old
 * value, and for deltas no parsed delta. The superclass then calls the value stream callbacks,
 * which cast the bytes to the stream's type.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.threads.InboundThreadOnly;

import java.util.function.Consumer;

/**
 * {@link TopicCacheEntry} implementation that passes values to streams
 * without conversion.
 *
 */
@InboundThreadOnly
final class NoConversionTopicCacheEntry extends TopicCacheEntryImpl {
    /**
     * Proxies that are not value streams are always kept.
     */
    private static boolean isCompatibleStream(StreamProxy streamProxy) {
        if (streamProxy instanceof ValueStreamProxy) {
            return isCompatibleStream((ValueStreamProxy<?>) streamProxy);
        } else {
            return true;
        }
    }

    private static <V> boolean isCompatibleStream(ValueStreamProxy<V> streamProxy) {
        final Class<? extends V> valueClass = streamProxy.getValueClass();
        // Uses exact class equality, so a stream asking for any other class, even one related to
        // these, is filtered out.
        return Bytes.class.equals(valueClass)
                || IBytes.class.equals(valueClass);
    }

    NoConversionTopicCacheEntry(String topicPath, TopicSpecification topicSpecification,
            ImmutableSet<StreamProxy> unfilteredProxies) {
        // Filtering here ensures the unchecked casts in the stream callbacks only ever see Bytes
        // or IBytes streams.
        super(topicPath, topicSpecification,
                unfilteredProxies.without(s -> !isCompatibleStream(s)));
    }

    @Override
    public void handleValue(
            IBytes data,
            ImmutableSet<StreamProxy> fallbackStreamProxies,
            Consumer<StreamProxy> onClosedStream,
            Consumer<StreamProxy> onClosedFallbackStream) {
        // Notify listeners - no conversion necessary
        notifyValue(data, null, data, fallbackStreamProxies, onClosedStream, onClosedFallbackStream);
    }

    @Override
    public void handleDelta(
            IBytes data,
            ImmutableSet<StreamProxy> fallbackStreamProxies,
            Consumer<StreamProxy> onClosedStream,
            Consumer<StreamProxy> onClosedFallbackStream) {
        // Notify listeners
        notifyDelta(data, null, null, data, fallbackStreamProxies, onClosedStream, onClosedFallbackStream);
    }

    @Override
    protected IBytes currentValue() {
        // Nothing is retained, so there is never a current value.
        return null;
    }

    @Override
    protected <V> boolean isCompatibleStream(ValueStreamProxy<V> streamProxy, TopicSpecification specification) {
        return isCompatibleStream(streamProxy);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <V> void valueStreamOnValue(
            ValueStreamProxy<V> streamProxy,
            String path,
            TopicSpecification specification,
            IBytes oldValue,
            IBytes newValue) {
        // The casts rely on the constructor filter having admitted only streams whose value class
        // is Bytes or IBytes.
        streamProxy.onValue(path, specification, (V) oldValue, (V) newValue);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <V> void valueStreamOnDelta(
            ValueStreamProxy<V> streamProxy,
            String path,
            TopicSpecification specification,
            BinaryDelta delta,
            IBytes oldValue,
            IBytes newValue) {
        // The delta argument arrives as null from handleDelta, and the new value is the raw delta
        // bytes.
        streamProxy.onDelta(path, specification, delta, (V) oldValue, (V) newValue);
    }
}
