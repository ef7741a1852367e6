// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: time series topics: append, append with a timestamp, edit, range queries of values and
// edits, and each new event sent to the topic's subscribers.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.binary.BinaryDataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.Point;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.QueryType;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.Range;
import com.dortaria.diffusion.timeseries.query.RangeQueryRequest;
import com.dortaria.diffusion.timeseries.query.RangeQueryResult;
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.LongPredicate;
import java.util.function.ToLongFunction;

/**
 * Time series topics (topics of {@link TopicsService} of type TIME_SERIES).
 * <p>
 * Each topic keeps its events in sequence order, originals and edits alike, numbered from 0 by one
 * counter. Appends and edits are authored by the session's principal and stamped with the current
 * time (or the given timestamp); each new event is published to the topic as its time series event
 * encoding, so subscribers receive it and it becomes the topic's value.
 * <p>
 * A range query selects from the original events with the view range and from the edit events
 * with the edit range. A value query gives each selected original as its latest selected edit (or
 * itself); an edit query gives each selected original that has selected edits followed by those
 * edits (all of them, or the latest). At most the limit of the selected events are returned.
 * <p>
 * A range is an anchor and a span. An anchor or an end point is a position: the start, a sequence
 * or time (the events at or after it when it starts a range, at or before it when it ends one), or
 * an offset back from the most recent event (a count of events, or a time before the latest
 * timestamp). An end point selects the events between it and the anchor, whichever comes first.
 * next/previous spans select that many events, or the events less than that time span, from the
 * anchor on or up to the anchor.
 */
public final class TimeSeriesService implements FeatureGroup {

    private StandInServer server;
    private BinaryDataType binary;
    private TimeSeriesEventDataType<Binary> eventEncoding;

    /** The events of one topic, in sequence order. Guarded by itself. */
    private static final class EventLog {
        private final List<Event<IBytes>> events = new ArrayList<>();
        private long nextSequence;
    }

    @Override
    public void register(StandInServer standInServer, Dispatcher dispatcher) {
        server = standInServer;
        binary = server.getDataTypes().binary();
        eventEncoding = TimeSeriesEventDataType.create(binary);
        dispatcher.register(StandardServices.TIME_SERIES_APPEND, (session, request, callback) ->
            callback.respond(append(session, request, System.currentTimeMillis())));
        dispatcher.register(StandardServices.TIME_SERIES_TIMESTAMP_APPEND, (session, request, callback) ->
            callback.respond(append(session, request, request.getTimestamp())));
        dispatcher.register(StandardServices.TIME_SERIES_EDIT, (session, request, callback) ->
            callback.respond(edit(session, request)));
        dispatcher.register(StandardServices.RANGE_QUERY, (session, request, callback) ->
            callback.respond(query(request)));
    }

    /**
     * @param path a topic path
     * @param dataType the data type of an update, or null for a query
     * @return the time series topic
     * @throws Dispatcher.Failure if there is no such topic, it is not a time series or its event
     *         value type is not the update's
     */
    private StandInTopic timeSeriesTopic(String path, DataType<?> dataType) {
        final StandInTopic topic = server.feature(TopicsService.class)
            .requireTopic(path, TopicType.TIME_SERIES, ErrorReasonException.NOT_A_TIMESERIES_TOPIC);
        if (dataType != null && !dataType.getTypeName().equals(eventValueType(topic))) {
            throw new Dispatcher.Failure(
                ErrorReasonException.INCOMPATIBLE_UPDATE,
                "Topic " + path + " has events of type " + eventValueType(topic) + ", not " + dataType.getTypeName());
        }
        return topic;
    }

    private static String eventValueType(StandInTopic topic) {
        return topic.getSpecification().getProperties().get(TopicSpecification.TIME_SERIES_EVENT_VALUE_TYPE);
    }

    private static EventLog log(StandInTopic topic) {
        return topic.attachment(EventLog.class, t -> new EventLog());
    }

    private EventMetadata append(StandInSession session, TimeSeriesAppendRequest request, long timestamp) {
        final StandInTopic topic = timeSeriesTopic(request.getTopicPath(), request.getDataType());
        final EventLog log = log(topic);
        synchronized (log) {
            final EventMetadataImpl metadata =
                new EventMetadataImpl(log.nextSequence++, timestamp, session.getPrincipal());
            add(topic, log, EventImpl.createEvent(metadata, metadata, request.getValue()));
            return metadata;
        }
    }

    private EventMetadata edit(StandInSession session, TimeSeriesEditRequest request) {
        final StandInTopic topic = timeSeriesTopic(request.getTopicPath(), request.getDataType());
        final EventLog log = log(topic);
        synchronized (log) {
            final Event<IBytes> original = log.events.stream()
                .filter(e -> !e.isEditEvent() && e.sequence() == request.getOriginalSequence())
                .findFirst()
                .orElseThrow(() -> new Dispatcher.Failure(
                    ErrorReasonException.NO_SUCH_EVENT,
                    "Topic " + topic.getPath() + " has no event " + request.getOriginalSequence()));
            final EventMetadataImpl metadata =
                new EventMetadataImpl(log.nextSequence++, System.currentTimeMillis(), session.getPrincipal());
            final EventMetadataImpl originalMetadata =
                new EventMetadataImpl(original.sequence(), original.timestamp(), original.author());
            add(topic, log, EventImpl.createEvent(metadata, originalMetadata, request.getValue()));
            return metadata;
        }
    }

    /**
     * Logs an event and publishes its encoding (the value bytes carried as they are).
     */
    private void add(StandInTopic topic, EventLog log, Event<IBytes> event) {
        log.events.add(event);
        final Event<Binary> carried = event.withValue(binary.readValue(event.value()));
        server.feature(TopicsService.class).publish(topic, IBytes.toIBytes(eventEncoding.toBytes(carried)));
    }

    private RangeQueryResult query(RangeQueryRequest request) {
        final StandInTopic topic = timeSeriesTopic(request.getTopicPath(), null);
        final RangeQueryParameters parameters = request.getParameters();
        final List<Event<IBytes>> originals = new ArrayList<>();
        final List<Event<IBytes>> edits = new ArrayList<>();
        final EventLog log = log(topic);
        synchronized (log) {
            for (Event<IBytes> event : log.events) {
                (event.isEditEvent() ? edits : originals).add(event);
            }
        }

        final List<Event<IBytes>> selectedEdits = select(edits, parameters.getEditRange());
        final List<Event<IBytes>> selected = new ArrayList<>();
        for (Event<IBytes> original : select(originals, parameters.getViewRange())) {
            final List<Event<IBytes>> editsOfOriginal = new ArrayList<>();
            for (Event<IBytes> edit : selectedEdits) {
                if (edit.originalEvent().sequence() == original.sequence()) {
                    editsOfOriginal.add(edit);
                }
            }
            final Event<IBytes> latest =
                editsOfOriginal.isEmpty() ? null : editsOfOriginal.get(editsOfOriginal.size() - 1);
            if (parameters.getQueryType() == QueryType.VALUES) {
                selected.add(latest == null ? original : latest);
            }
            else if (latest != null) {
                selected.add(original);
                if (parameters.getQueryType() == QueryType.LATEST_EDITS) {
                    selected.add(latest);
                }
                else {
                    selected.addAll(editsOfOriginal);
                }
            }
        }

        final int returned = (int) Math.min(parameters.getLimit(), selected.size());
        return new RangeQueryResult(
            server.getDataTypes().getByName(eventValueType(topic)),
            selected.size(),
            new ArrayList<>(selected.subList(0, returned)));
    }

    /**
     * @return the events (in sequence order) that a range selects
     */
    private static List<Event<IBytes>> select(List<Event<IBytes>> events, Range range) {
        final Point anchor = range.getAnchor();
        final Point span = range.getSpan();
        final int first;
        final int last;
        switch (span.getType()) {
        case NEXT_COUNT:
            first = lowerIndex(events, anchor);
            last = (int) Math.min(events.size() - 1L, first - 1L + span.getValue());
            break;
        case PREVIOUS_COUNT:
            last = upperIndex(events, anchor);
            first = (int) Math.max(0L, last + 1L - span.getValue());
            break;
        case NEXT_TIME: {
            first = lowerIndex(events, anchor);
            final long start = anchorTime(events, anchor, first);
            int end = first - 1;
            while (end + 1 < events.size() && events.get(end + 1).timestamp() - start < span.getValue()) {
                end++;
            }
            last = end;
            break;
        }
        case PREVIOUS_TIME: {
            last = upperIndex(events, anchor);
            final long end = anchorTime(events, anchor, last);
            int start = last + 1;
            while (start > 0 && end - events.get(start - 1).timestamp() < span.getValue()) {
                start--;
            }
            first = start;
            break;
        }
        default:
            // an end point: the events between it and the anchor
            if (lowerIndex(events, anchor) <= upperIndex(events, span)) {
                first = lowerIndex(events, anchor);
                last = upperIndex(events, span);
            }
            else {
                first = lowerIndex(events, span);
                last = upperIndex(events, anchor);
            }
        }
        return first <= last ? events.subList(first, last + 1) : Collections.emptyList();
    }

    /**
     * @return the index of the first event at or after a point (the size if there is none)
     */
    private static int lowerIndex(List<Event<IBytes>> events, Point point) {
        final long value = point.getValue();
        switch (point.getType()) {
        case ABSOLUTE_START:
            return 0;
        case ABSOLUTE_SEQUENCE:
            return firstIndex(events, Event::sequence, s -> s >= value);
        case ABSOLUTE_TIME:
            return firstIndex(events, Event::timestamp, t -> t >= value);
        case OFFSET_SEQUENCE:
            return (int) Math.max(0L, events.size() - value);
        case OFFSET_TIME:
            return firstIndex(events, Event::timestamp, t -> t >= latestTimestamp(events) - value);
        default:
            throw new IllegalArgumentException("Not a position: " + point);
        }
    }

    /**
     * @return the index of the last event at or before a point (-1 if there is none)
     */
    private static int upperIndex(List<Event<IBytes>> events, Point point) {
        final long value = point.getValue();
        switch (point.getType()) {
        case ABSOLUTE_START:
            return -1;
        case ABSOLUTE_SEQUENCE:
            return lastIndex(events, Event::sequence, s -> s <= value);
        case ABSOLUTE_TIME:
            return lastIndex(events, Event::timestamp, t -> t <= value);
        case OFFSET_SEQUENCE:
            return (int) Math.max(-1L, events.size() - 1L - value);
        case OFFSET_TIME:
            return lastIndex(events, Event::timestamp, t -> t <= latestTimestamp(events) - value);
        default:
            throw new IllegalArgumentException("Not a position: " + point);
        }
    }

    /**
     * @return the time a time span is measured from: the anchor's time, or the timestamp of the
     *         event at the index (0 if there is none, when nothing is selected anyway)
     */
    private static long anchorTime(List<Event<IBytes>> events, Point anchor, int index) {
        if (anchor.getType() == Point.Type.ABSOLUTE_TIME) {
            return anchor.getValue();
        }
        if (anchor.getType() == Point.Type.OFFSET_TIME) {
            return latestTimestamp(events) - anchor.getValue();
        }
        return index >= 0 && index < events.size() ? events.get(index).timestamp() : 0;
    }

    private static long latestTimestamp(List<Event<IBytes>> events) {
        return events.isEmpty() ? 0 : events.get(events.size() - 1).timestamp();
    }

    private static int firstIndex(List<Event<IBytes>> events, ToLongFunction<Event<IBytes>> key, LongPredicate test) {
        for (int i = 0; i < events.size(); i++) {
            if (test.test(key.applyAsLong(events.get(i)))) {
                return i;
            }
        }
        return events.size();
    }

    private static int lastIndex(List<Event<IBytes>> events, ToLongFunction<Event<IBytes>> key, LongPredicate test) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (test.test(key.applyAsLong(events.get(i)))) {
                return i;
            }
        }
        return -1;
    }
}
