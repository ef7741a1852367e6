/*
 * Holds the cached state of a subscribed topic whose value is decoded with a given data type, and
 * turns incoming value and delta bytes into typed callbacks on the streams attached to it. The
 * constructor filters the stream proxies down to those the data type can serve. handleValue
 * notifies the streams and then keeps the new bytes. handleDelta applies the delta to the kept
 * bytes, stores the result, and then notifies. The notify methods of the superclass call back into
 * valueStreamOnValue and valueStreamOnDelta, which decode the old and new bytes for each stream's
 * value class. A decoding failure there reports INVALID_DATA to that stream alone.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;

import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * TopicCacheEntry implementation for a particular data type.
 *
 * @param <T> the data-type type this topic uses
 */
@InboundThreadOnly
class DataTypeTopicCacheEntry<T> extends TopicCacheEntryImpl {
    private static final Logger LOG = I18nLogger.getLogger(DataTypeTopicCacheEntry.class);
    private final DataType<T> dataType;
    /**
     * Boolean.valueOf gives true only for the property text "true", ignoring case, and false when
     * the property is absent.
     */
    private final Boolean dontRetainValue;

    /**
     * A time series event stream is accepted only for a TIME_SERIES topic, a value stream only if
     * the data type can supply its value class, and any other kind of proxy is accepted.
     */
    private static boolean isCompatibleStream(DataType<?> dataType, StreamProxy streamProxy,
            TopicSpecification topicSpecification) {
        if (streamProxy instanceof TimeSeriesEventStreamProxy) {
            return topicSpecification.getType() == TopicType.TIME_SERIES;
        } else if (streamProxy instanceof ValueStreamProxy) {
            return isCompatibleStream(dataType, (ValueStreamProxy<?>) streamProxy);
        } else {
            return true;
        }
    }

    /**
     * For time series event data, the check is whether the event's value can be read as the
     * stream's class; otherwise it is whether the topic data type can read as that class.
     */
    private static <V> boolean isCompatibleStream(DataType<?> dataType, ValueStreamProxy<V> streamProxy) {
        return dataType instanceof TimeSeriesEventDataType
                ? isCompatibleStream((TimeSeriesEventDataType<?>) dataType, streamProxy)
                : dataType.canReadAs(streamProxy.getValueClass());
    }

    private static <V> boolean isCompatibleStream(TimeSeriesEventDataType<?> dataType,
            ValueStreamProxy<V> streamProxy) {
        return dataType.canReadEventValueAs(streamProxy.getValueClass());
    }

    /** bytes of the last value notified, or <code>null</code> if none is available */
    private IBytes value = null;
    private final DataTypes dataTypes;

    DataTypeTopicCacheEntry(String topicPath, TopicSpecification topicSpecification, DataType<T> dataType,
            DataTypes dataTypes,
            ImmutableSet<StreamProxy> unfilteredProxies) {
        // Incompatible proxies are dropped before the superclass stores the set, so later
        // notifications never reach them.
        super(topicPath, topicSpecification,
                unfilteredProxies.without(s -> !isCompatibleStream(dataType, s, topicSpecification)));
        this.dataType = dataType;
        this.dataTypes = dataTypes;

        dontRetainValue = Boolean.valueOf(topicSpecification.getProperties().get("DONT_RETAIN_VALUE"));
    }

    @Override
    public final void handleValue(
            IBytes data,
            ImmutableSet<StreamProxy> fallbackStreamProxies,
            Consumer<StreamProxy> onClosedStream,
            Consumer<StreamProxy> onClosedFallbackStream) {
        // The streams are notified before the field is updated, so the previously retained bytes
        // are passed as the old value and the incoming bytes as the new one.
        notifyValue(data, value, data, fallbackStreamProxies, onClosedStream, onClosedFallbackStream);
        // Keep the value unless the topic asks not to retain it
        if (!dontRetainValue) {
            value = data;
        }
    }

    @Override
    public final void handleDelta(
            IBytes data,
            ImmutableSet<StreamProxy> fallbackStreamProxies,
            Consumer<StreamProxy> onClosedStream,
            Consumer<StreamProxy> onClosedFallbackStream) {
        // Kept so that notifyDelta can receive the bytes from before the delta while the field is
        // replaced by the result.
        final IBytes oldValue = value;

        // A delta needs a base value, so without one every stream gets COMMUNICATION_FAILURE and
        // the delta is discarded.
        if (oldValue == null) {
            /*
             * We should never get a delta if we don't have a value.
             */
            LOG.error("TOPIC_CACHE_DELTA_NO_VALUE", this);
            notifyError(fallbackStreamProxies, onClosedStream, onClosedFallbackStream,
                    ErrorReason.COMMUNICATION_FAILURE);
        } else {
            final BinaryDelta binaryDelta;
            // The delta is parsed, the retained bytes are decoded, and the delta is applied to the
            // typed value, which is then re-encoded as the new retained bytes.
            try {
                final DeltaType<T, BinaryDelta> deltaType =
                        dataType.binaryDeltaType();
                binaryDelta = deltaType.readDelta(data);
                final T t = dataType.readValue(value);
                value = IBytes.toIBytes(dataType.toBytes(deltaType.apply(t, binaryDelta)));
            } catch (final InvalidDataException e) {
                // The exception can only be thrown before the field is assigned, so the retained
                // bytes stay unchanged when streams get INVALID_DATA.
                LOG.error("TOPIC_CACHE_CANT_APPLY_DELTA", this, e);
                notifyError(
                        fallbackStreamProxies,
                        onClosedStream,
                        onClosedFallbackStream,
                        ErrorReason.INVALID_DATA);
                return;
            }
            // The streams receive the raw delta bytes, the parsed delta, and the bytes from before
            // and after it.
            notifyDelta(
                    data,
                    binaryDelta,
                    oldValue,
                    value,
                    fallbackStreamProxies,
                    onClosedStream,
                    onClosedFallbackStream);
        }
    }

    @Override
    protected final IBytes currentValue() {
        // Returns the retained bytes, or null if no value has arrived yet or the topic does not
        // retain values.
        return value;
    }

    @Override
    protected <V> boolean isCompatibleStream(ValueStreamProxy<V> streamProxy, TopicSpecification specification) {
        // Decides from the data type and the stream's value class alone, without the topic type
        // check the constructor applies to time series event streams.
        return isCompatibleStream(dataType, streamProxy);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected final <V> void valueStreamOnValue(
            ValueStreamProxy<V> streamProxy,
            String path,
            TopicSpecification specification,
            IBytes oldValue,
            IBytes newValue) {

        final Class<? extends V> valueClass = streamProxy.getValueClass();

        final V oldV;
        final V newV;
        try {
            // There are three decoding routes. An event-typed topic read by a plain value stream
            // has only the event's value extracted. A time series event stream gets an event data
            // type built from its own event value class. Every other stream reads through the
            // topic data type.
            if (isDeserializeAsTimeSeriesEvent(dataType, streamProxy)) {
                final TimeSeriesEventDataType<?> tsDatatype = (TimeSeriesEventDataType<?>) dataType;
                // Old bytes are null for the first value, and the stream then receives null as its
                // old value.
                oldV = oldValue != null ? getEventValue(tsDatatype, valueClass, oldValue) : null;
                newV = getEventValue(tsDatatype, valueClass, newValue);
            } else {
                final DataType<?> actualDatatype;
                if (streamProxy instanceof TimeSeriesEventStreamProxy) {
                    actualDatatype = TimeSeriesEventDataType.create(dataTypes
                            .getByClass(((TimeSeriesEventStreamProxy<?>) streamProxy).getEventValueClass()));
                } else {
                    actualDatatype = dataType;
                }
                oldV = oldValue != null ? actualDatatype.readAs(valueClass, oldValue) : null;
                newV = actualDatatype.readAs(valueClass, newValue);
            }
        } catch (IllegalArgumentException | InvalidDataException e) {
            /*
             * This occurs if there's a data type mismatch between the topic and the subscription.
             */
            if (LOG.isErrorEnabled()) {
                LOG.error("TOPIC_CACHE_CANT_CONVERT_VALUE", valueClass, getTopicPath(), e);
            }
            streamProxy.onError(ErrorReason.INVALID_DATA);
            return;
        }

        streamProxy.onValue(path, specification, oldV, newV);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected final <V> void valueStreamOnDelta(
            ValueStreamProxy<V> streamProxy,
            String path,
            TopicSpecification specification,
            BinaryDelta delta,
            IBytes oldValue,
            IBytes newValue) {

        final Class<? extends V> valueClass = streamProxy.getValueClass();

        final V oldV;
        final V newV;
        try {
            if (isDeserializeAsTimeSeriesEvent(dataType, streamProxy)) {
                final TimeSeriesEventDataType<?> tsDatatype = (TimeSeriesEventDataType<?>) dataType;
                // No null check is needed here: handleDelta notifies only when a base value
                // exists, so the old bytes are always present.
                oldV = getEventValue(tsDatatype, valueClass, oldValue);
                newV = getEventValue(tsDatatype, valueClass, newValue);
            } else {
                final DataType<?> actualDatatype;
                if (streamProxy instanceof TimeSeriesEventStreamProxy) {
                    actualDatatype = TimeSeriesEventDataType.create(dataTypes
                            .getByClass(((TimeSeriesEventStreamProxy<?>) streamProxy).getEventValueClass()));
                } else {
                    actualDatatype = dataType;
                }
                oldV = actualDatatype.readAs(valueClass, oldValue);
                newV = actualDatatype.readAs(valueClass, newValue);
            }
        } catch (IllegalArgumentException | InvalidDataException e) {
            /*
             * This occurs if there's a data type mismatch between the topic and the subscription.
             */
            if (LOG.isErrorEnabled()) {
                LOG.error("TOPIC_CACHE_CANT_CONVERT_VALUE", valueClass, getTopicPath(), e);
            }
            streamProxy.onError(ErrorReason.INVALID_DATA);
            return;
        }

        streamProxy.onDelta(path, specification, delta, oldV, newV);
    }

    /**
     * Decodes the whole event first and then converts only its value to the requested class.
     */
    private static <V, U> V getEventValue(TimeSeriesEventDataType<U> timeSeriesEventDataType,
            Class<? extends V> valueClass, IBytes event) {
        final TimeSeries.Event<U> e = timeSeriesEventDataType.readValue(event);
        return timeSeriesEventDataType.readEventValueAs(valueClass, e);
    }

    /**
     * True when the topic holds time series events but the stream expects plain values. For
     * example, a String value stream on a time series topic of strings takes the event-unwrapping
     * route.
     */
    private static boolean isDeserializeAsTimeSeriesEvent(DataType<?> dataType, ValueStreamProxy<?> streamProxy) {
        return dataType instanceof TimeSeriesEventDataType && !(streamProxy instanceof TimeSeriesEventStreamProxy);
    }
}
