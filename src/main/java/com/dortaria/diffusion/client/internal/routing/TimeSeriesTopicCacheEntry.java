/*
 * Cache entry for time series topics, built from the type of the event values. The parent receives
 * that type wrapped as a time series event data type. At construction, any time series event
 * stream proxy is dropped unless the topic specification is TIME_SERIES and the event value type
 * can be read as the proxy's event value class. Other proxies pass through unfiltered. Later
 * checks on value streams, through the overridden isCompatibleStream, apply the same readability
 * test to event proxies and leave every other value stream to the parent's check.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;

/**
 * The cache entry for time series topics.
 */
@InboundThreadOnly
final class TimeSeriesTopicCacheEntry<T> extends DataTypeTopicCacheEntry<TimeSeries.Event<T>> {

    /**
     * Kept because the parent holds only the wrapped event type, and later compatibility checks
     * need the raw event value type.
     */
    private final DataType<T> eventValueType;

    private static boolean isCompatibleStream(
        DataType<?> eventValueType,
        StreamProxy streamProxy,
        TopicSpecification topicSpecification) {

        // Only event proxies are filtered here; any other proxy is kept.
        if (streamProxy instanceof TimeSeriesEventStreamProxy) {
            return
                topicSpecification.getType() == TopicType.TIME_SERIES &&
                isCompatibleTimeSeriesEventStreamProxy(eventValueType, (TimeSeriesEventStreamProxy) streamProxy);
        }
        return true;
    }

    private static <V> boolean isCompatibleTimeSeriesEventStreamProxy(
        DataType<?> eventValueType,
        TimeSeriesEventStreamProxy<V> streamProxy) {

        return eventValueType.canReadAs(streamProxy.getEventValueClass());
    }

    /**
     * Constructor.
     *
     * @param topicPath the topic path
     * @param topicSpecification the topic specification
     * @param eventValueType the event data type
     * @param dataTypes the data-types
     * @param unfilteredProxies the subscriber stream proxies
     */
    TimeSeriesTopicCacheEntry(
        String topicPath,
        TopicSpecification topicSpecification,
        DataType<T> eventValueType,
        DataTypes dataTypes,
        ImmutableSet<StreamProxy> unfilteredProxies) {

        // without drops the proxies for which the predicate is true, that is, the incompatible
        // ones.
        super(
            topicPath,
            topicSpecification,
            TimeSeriesEventDataType.create(eventValueType),
            dataTypes,
            unfilteredProxies.without(s -> !isCompatibleStream(eventValueType, s, topicSpecification)));
        this.eventValueType = eventValueType;
    }

    @Override
    protected <V> boolean isCompatibleStream(ValueStreamProxy<V> streamProxy, TopicSpecification topicSpecification) {
        // Unlike the constructor filter, this does not test the topic type, only whether the event
        // value type can be read as the proxy's class.
        if (streamProxy instanceof TimeSeriesEventStreamProxy) {
            return isCompatibleTimeSeriesEventStreamProxy(eventValueType, (TimeSeriesEventStreamProxy) streamProxy);
        }
        return super.isCompatibleStream(streamProxy, topicSpecification);
    }
}
