package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.threads.InboundThreadOnly;

/**
 * Subscriber value stream for time series events whose value must be up-cast
 * from returned time series event value.
 *
 */
@InboundThreadOnly
final class TimeSeriesEventStreamProxy<V> extends ValueStreamProxy<TimeSeries.Event<V>> {

    /**
     * Kept separately because the superclass receives only the raw event class. Compatibility
     * checks need the value type carried inside each event.
     */
    private final Class<? extends V> eventValueClass;

    /**
     * Constuctor.
     *
     * @param eventValueClass event value class
     * @param stream the associated stream
     */
    TimeSeriesEventStreamProxy(
        Class<? extends V> eventValueClass,
        Topics.ValueStream<TimeSeries.Event<V>> stream) {
        // The raw cast is needed because a class literal cannot carry the generic parameter of
        // TimeSeries.Event.
        super((Class) TimeSeries.Event.class, stream);
        this.eventValueClass = eventValueClass;
    }

    /**
     * @return the time series event value class
     */
    public Class<? extends V> getEventValueClass() {
        return eventValueClass;
    }
}
