package com.dortaria.diffusion.timeseries.query;

import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.client.features.TimeSeries.QueryResult;
import com.dortaria.diffusion.client.features.TimeSeries.QueryResult.StreamStructure;
import com.dortaria.diffusion.java7.Comparators;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.java7.Streams;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link QueryResult}.
 *
 * @param <V> The type of the event values.
 *
 */
@Immutable
final class QueryResultImpl<V> implements QueryResult<V> {

    /**
     * Constructor.
     *
     * @param selectedCount The number of events selected by the query.
     * @param streamStructure The structure of the event stream.
     * @param events {@code List<Event<T>>}
     * @param <T> The type of the events' original values.
     * @param readValue A function to convert a {@code Event<T>}
     * to a {@code Event<V>}.
     */
    <T> QueryResultImpl(
        long selectedCount,
        StreamStructure streamStructure,
        List<Event<T>> events,
        Function<Event<T>, Event<V>> readValue) {
        // The list is wrapped lazily, so each call to stream() converts the events again through
        // readValue. The event count is taken once, up front, from the list size.
        this(
            selectedCount,
            events.size(),
            streamStructure,
            () -> Streams
                .stream(events)
                .map(readValue));
    }

    /**
     * Constructor.
     *
     * @param selectedCount The number of events selected by the query.
     * @param eventCount The size of the event list
     * @param streamStructure The structure of the event stream.
     * @param streamFactory A factory for a new stream of events
     */
    private QueryResultImpl(
        long selectedCount,
        long eventCount,
        StreamStructure streamStructure,
        Supplier<Stream<Event<V>>> streamFactory) {

        this.selectedCount = selectedCount;
        this.eventCount = eventCount;
        this.streamStructure = streamStructure;
        this.streamFactory = streamFactory;
    }

    @Override
    public long selectedCount() {
        return selectedCount;
    }

    @Override
    public Stream<Event<V>> stream() {
        return streamFactory.get();
    }

    @Override
    public boolean isComplete() {
        // The result is complete only when every selected event was delivered. When a limit
        // truncates the list, the event count is lower and this returns false.
        return selectedCount == eventCount;
    }

    @Override
    public StreamStructure streamStructure() {
        return streamStructure;
    }

    @Override
    public QueryResult<V> merge(QueryResult<V> other) {
        // Events are ordered by original sequence and then by their own sequence, so an original
        // event comes before its edits. Each group then collapses to a single entry: the latest
        // event for that original sequence.
        List<Event<V>> merged = Streams
            .concat(this.stream(), other.stream())
            .sorted(comparingSequenceNumbers())
            .map(replaceWithLatest(Streams.concat(this.stream(), other.stream())))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
        // A merged result counts as complete, because its selected count and event count are set
        // to the same value.
        int count = merged.size();
        return new QueryResultImpl<V>(
            count,
            count,
            StreamStructure.VALUE_EVENT_STREAM,
            () -> Streams.stream(merged));
    }

    /**
     * Sorting first by original sequence keeps an event and its edits together. Within a group,
     * the event's own sequence puts the original first, then its edits in order.
     */
    private static Comparator<Event<?>> comparingSequenceNumbers() {
        return Comparators.thenComparing(
            Comparators.comparingLong(
                e -> ((Event<?>) e).originalEvent().sequence()),
            Comparators.comparingLong(
                e -> ((Event<?>) e).sequence()));
    }

    private static <V> Function<Event<V>, Event<V>> replaceWithLatest(Stream<Event<V>> allEvents) {

        // Events are keyed by original sequence, and on a key clash the higher sequence is kept.
        // For example, an original 5 with edits 8 and 12 maps to the event with sequence 12.
        final Map<Long, Event<V>> latestByOriginalSequence =
            allEvents.collect(Collectors.toMap(
                e -> ((Event<?>) e).originalEvent().sequence(),
                Functions.identity(),
                (e1, e2) -> (e1.sequence() > e2.sequence() ? e1 : e2)));

        // The returned function holds state and relies on the sorted order. Once a key is removed,
        // later events in the same group map to null and are filtered out.
        return (Event<V> e) -> {
            final Long originalSequence = new Long(e.originalEvent().sequence());
            final Event<V> latest = latestByOriginalSequence.get(originalSequence);
            if (latest == null) {
                return null;
            }
            // The first non-edit event of a group is replaced by the latest edit and consumes the
            // group. For the 5/8/12 example, this emits 12 in place of 5, and then 8 and 12 yield
            // null.
            if (!e.isEditEvent()) {
                latestByOriginalSequence.remove(originalSequence);
                return latest;
            }
            // With no original event present, only the edit matching the latest sequence is
            // emitted. Earlier edits in the group yield null.
            if (e.sequence() == latest.sequence()) {
                latestByOriginalSequence.remove(originalSequence);
                return e;
            }
            return null;
        };
    }

    @Override
    public String toString() {
        return "QueryResult selected count=" + selectedCount
            + " event count=" + eventCount
            + " structure=" + streamStructure;
    }

    private final long selectedCount;
    @SuppressWarnings("Immutable")
    private final StreamStructure streamStructure;
    private final long eventCount;
    @SuppressWarnings("Immutable")
    private final Supplier<Stream<Event<V>>> streamFactory;
}
