package com.dortaria.diffusion.timeseries.event;

import com.dortaria.diffusion.client.features.TimeSeries;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The implementation of {@link TimeSeries.Event}. This wraps, by reference, two
 * {@link TimeSeries.EventMetadata} instances. The first is this event, and the
 * second is the original event (that this may edit).
 *
 * @param <V> the type of value delivered with the event.
 *
 */
@Immutable
public final class EventImpl<V> implements TimeSeries.Event<V> {

    /**
     * The {@link TimeSeries.EventMetadata} describing this event.
     */
    private final TimeSeries.EventMetadata metadata;

    /**
     * The {@link TimeSeries.EventMetadata} describing the original event that
     * this edits. If this is an original event, then this points to the same
     * object.
     */
    private final TimeSeries.EventMetadata originalEvent;

    /**
     * The value.
     */
    private final V value;

    /**
     * Create an {@link TimeSeries.Event}.
     * <p>
     * To create an Event that represents an edit of the event represented by
     * {@code originalEvent}, use that original event instance as the
     * {@code originalEvent} parameter here.
     *
     * @param metadata information about the event.
     * @param originalEvent information about the original event, if this is an
     * edit event: if this parameter is equal to {@code metadata} this instance
     * represents an original event only.
     * @param value the value of the event.
     * @param <T> the type of value delivered with the event.
     * @return an event instance.
     */
    public static <T> EventImpl<T> createEvent(
        TimeSeries.EventMetadata metadata,
        TimeSeries.EventMetadata originalEvent,
        T value) {
        // isEditEvent tests reference identity, so equal metadata is replaced by the same
        // instance; an edit whose original equals its own metadata is therefore stored as an
        // original event.
        return new EventImpl<>(
            metadata,
            originalEvent.equals(metadata) ? metadata : originalEvent,
            value);
    }

    private EventImpl(TimeSeries.EventMetadata metadata, TimeSeries.EventMetadata originalEvent, V value) {

        this.metadata = metadata;
        this.originalEvent = originalEvent;
        this.value = value;

    }

    @Override
    public long sequence() {
        return this.metadata.sequence();
    }

    @Override
    public long timestamp() {
        return this.metadata.timestamp();
    }

    @Override
    public String author() {
        return this.metadata.author();
    }

    @Override
    public V value() {
        return this.value;
    }

    @Override
    public TimeSeries.EventMetadata originalEvent() {

        // If there is no original event (i.e. it's the same object), return
        // this
        return isEditEvent() ? this.originalEvent : this;
    }

    @Override
    public boolean isEditEvent() {
        // Identity comparison is valid only because createEvent and the constructor keep the
        // collapsed instance.
        return this.metadata != this.originalEvent;
    }

    @Override
    public <T> EventImpl<T> withValue(T newValue) {
        // The same metadata references are reused, so the copy stays an edit exactly when this one
        // is.
        return new EventImpl<T>(this.metadata, this.originalEvent, newValue);
    }

    @Override
    public int hashCode() {
        int result = this.metadata.hashCode();
        result = 31 * result + Long.hashCode(this.originalEvent.sequence());
        result = 31 * result + Long.hashCode(this.originalEvent.timestamp());
        result = 31 * result + Objects.hashCode(this.originalEvent.author());
        // A null value throws here and in equals.
        result = 31 * result + this.value.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EventImpl)) {
            return false;
        }
        final EventImpl<?> other = (EventImpl<?>) o;
        // The original is compared by field values, so it can match another metadata
        // implementation; the metadata field uses its own equals, which for EventMetadataImpl
        // requires the same class.
        return this.metadata.equals(other.metadata)
            && EventMetadataImpl.equalMetadata(this.originalEvent, other.originalEvent)
            && this.value.equals(other.value());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(64);
        if (isEditEvent()) {
            sb.append("Edit of [").append(this.originalEvent).append("] ");
        }
        sb.append('[').append(this.metadata.toString()).append("] ").append(this.value);
        return sb.toString();
    }
}
