package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.datatype.Bytes;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/**
 * Feature for updating and querying time series topics.
 *
 */
public interface TimeSeries extends Feature {

    /**
     * Append a value to a time series topic.
     *
     * @param topicPath The topic path
     * @param valueClass The class of the value
     * @param value The value
     * @param <V> The value type
     * @return A future that completes with the metadata of the new event
     */
    <V> CompletableFuture<EventMetadata> append(String topicPath, Class<V> valueClass, V value);

    /**
     * Append a value with a given timestamp to a time series topic.
     *
     * @param topicPath The topic path
     * @param valueClass The class of the value
     * @param value The value
     * @param timestamp The timestamp of the event
     * @param <V> The value type
     * @return A future that completes with the metadata of the new event
     */
    <V> CompletableFuture<EventMetadata> append(
        String topicPath, Class<V> valueClass, V value, Instant timestamp);

    /**
     * Edit an event of a time series topic.
     *
     * @param topicPath The topic path
     * @param sequence The sequence number of the original event to edit
     * @param valueClass The class of the value
     * @param value The new value
     * @param <V> The value type
     * @return A future that completes with the metadata of the edit event
     */
    <V> CompletableFuture<EventMetadata> edit(String topicPath, long sequence, Class<V> valueClass, V value);

    /**
     * @return The default range query, which selects all values as {@link Bytes}
     */
    RangeQuery<Bytes> rangeQuery();

    /**
     * The metadata of a time series event.
     */
    interface EventMetadata {

        /**
         * @return The sequence number of the event
         */
        long sequence();

        /**
         * @return The time the event was created, in milliseconds since the epoch
         */
        long timestamp();

        /**
         * @return The principal that created the event
         */
        String author();
    }

    /**
     * A time series event.
     *
     * @param <V> The value type
     */
    interface Event<V> extends EventMetadata {

        /**
         * @return The value of the event
         */
        V value();

        /**
         * @return The metadata of the original event that this event edits,
         *         or of this event if it is not an edit
         */
        EventMetadata originalEvent();

        /**
         * @return True if this event is an edit of another event
         */
        boolean isEditEvent();

        /**
         * Create a copy of this event with a different value.
         *
         * @param newValue The new value
         * @param <T> The new value type
         * @return The new event
         */
        <T> Event<T> withValue(T newValue);
    }

    /**
     * An immutable query for a range of events of a time series topic.
     * Each method returns a new query.
     *
     * @param <V> The value type of the query results
     */
    interface RangeQuery<V> {

        /**
         * @return A query for values, with the default view range
         */
        RangeQuery<V> forValues();

        /**
         * @return A query for edit events, with the default view range
         */
        RangeQuery<V> forEdits();

        /**
         * @return A value query whose range operators set the edit range
         * @throws IllegalStateException If this is not a value query
         */
        RangeQuery<V> editRange() throws IllegalStateException;

        /**
         * @return An edit query that selects all edits
         * @throws IllegalStateException If this is not an edit query
         */
        RangeQuery<V> allEdits() throws IllegalStateException;

        /**
         * @return An edit query that selects the latest edit of each event
         * @throws IllegalStateException If this is not an edit query
         */
        RangeQuery<V> latestEdits() throws IllegalStateException;

        /**
         * @param sequence The sequence number to start at
         * @return A new query
         */
        RangeQuery<V> from(long sequence);

        /**
         * @return A new query starting at the start of the time series
         */
        RangeQuery<V> fromStart();

        /**
         * @param instant The time to start at
         * @return A new query
         */
        RangeQuery<V> from(Instant instant);

        /**
         * @param date The time to start at
         * @return A new query
         */
        RangeQuery<V> from(Date date);

        /**
         * @param count The number of events before the end to start at
         * @return A new query
         */
        RangeQuery<V> fromLast(long count);

        /**
         * @param timeSpan The time span before the end to start at
         * @return A new query
         */
        RangeQuery<V> fromLast(Duration timeSpan);

        /**
         * @param timeSpan The time span before the end to start at, in milliseconds
         * @return A new query
         */
        RangeQuery<V> fromLastMillis(long timeSpan);

        /**
         * @param sequence The sequence number to end at
         * @return A new query
         */
        RangeQuery<V> to(long sequence);

        /**
         * @return A new query ending at the start of the time series
         */
        RangeQuery<V> toStart();

        /**
         * @param instant The time to end at
         * @return A new query
         */
        RangeQuery<V> to(Instant instant);

        /**
         * @param date The time to end at
         * @return A new query
         */
        RangeQuery<V> to(Date date);

        /**
         * @param count The number of events before the end to end at
         * @return A new query
         */
        RangeQuery<V> untilLast(long count);

        /**
         * @param timeSpan The time span before the end to end at
         * @return A new query
         */
        RangeQuery<V> untilLast(Duration timeSpan);

        /**
         * @param timeSpan The time span before the end to end at, in milliseconds
         * @return A new query
         */
        RangeQuery<V> untilLastMillis(long timeSpan);

        /**
         * @param count The number of events after the start to end at
         * @return A new query
         */
        RangeQuery<V> next(long count);

        /**
         * @param timeSpan The time span after the start to end at
         * @return A new query
         */
        RangeQuery<V> next(Duration timeSpan);

        /**
         * @param timeSpan The time span after the start to end at, in milliseconds
         * @return A new query
         */
        RangeQuery<V> nextMillis(long timeSpan);

        /**
         * @param count The number of events before the start to start at
         * @return A new query
         */
        RangeQuery<V> previous(long count);

        /**
         * @param timeSpan The time span before the start to start at
         * @return A new query
         */
        RangeQuery<V> previous(Duration timeSpan);

        /**
         * @param timeSpan The time span before the start to start at, in milliseconds
         * @return A new query
         */
        RangeQuery<V> previousMillis(long timeSpan);

        /**
         * @param count The maximum number of events to return
         * @return A new query
         */
        RangeQuery<V> limit(long count);

        /**
         * @param valueClass The class to read event values as
         * @param <T> The new value type
         * @return A new query
         */
        <T> RangeQuery<T> as(Class<T> valueClass);

        /**
         * Run the query against a time series topic.
         *
         * @param topicPath The topic path
         * @return A future that completes with the query result
         */
        CompletableFuture<QueryResult<V>> selectFrom(String topicPath);
    }

    /**
     * The result of a range query.
     *
     * @param <V> The value type
     */
    interface QueryResult<V> {

        /**
         * @return The number of events selected by the query, which may be
         *         more than the number returned
         */
        long selectedCount();

        /**
         * @return The events
         */
        Stream<Event<V>> stream();

        /**
         * @return True if all selected events were returned
         */
        boolean isComplete();

        /**
         * @return The structure of the event stream
         */
        StreamStructure streamStructure();

        /**
         * Merge this result with another.
         *
         * @param other The other result
         * @return The merged result
         */
        QueryResult<V> merge(QueryResult<V> other);

        /**
         * The structure of the event stream of a query result.
         */
        enum StreamStructure {
            /** A stream of value events. */
            VALUE_EVENT_STREAM,

            /** A stream of edit events. */
            EDIT_EVENT_STREAM
        }
    }

    /**
     * This exception is thrown when a time series event is not found.
     */
    final class NoSuchEventException extends SessionException {
        /**
         * Fixed serialVersionUID keeps serialized instances compatible while fields stay unchanged.
         */
        private static final long serialVersionUID = 7866879068084333873L;

        /**
         * Constructor.
         *
         * @param message The error message.
         */
        public NoSuchEventException(String message) {
            // Only a message is kept. The sequence that was not found is not stored as a field.
            super(message);
        }
    }
}
