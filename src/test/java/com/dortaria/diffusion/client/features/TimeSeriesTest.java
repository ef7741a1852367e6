/*
 * Checks time series topics: appending, editing, range queries, streamed events and errors. Before
 * each test, an admin session creates the time series topic "ts" with string event values, and a
 * base String range query is built. appendAll gives values known sequences and timestamps. run
 * turns a query's result into compact strings, so each test can compare the whole result in one
 * assertion.
 */
package com.dortaria.diffusion.client.features;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static com.dortaria.diffusion.client.session.StandInFixture.failure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;
import com.dortaria.diffusion.client.features.TimeSeries.QueryResult;
import com.dortaria.diffusion.client.features.TimeSeries.RangeQuery;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.standin.StandInServer;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Appending to, editing, querying and subscribing to time series topics against the stand-in server.
 */
@Timeout(60)
class TimeSeriesTest {

    private StandInServer server;
    private Session session;
    private TimeSeries timeSeries;
    /**
     * Tests derive variants from this base query, for example from(2).to(4) and then fromLast(2).
     * They therefore expect each builder call to leave the base unchanged.
     */
    private RangeQuery<String> query;

    @BeforeEach
    void open() throws Exception {
        server = new StandInServer().principal("admin", "pw");
        final int port = server.start(0);
        // Logging in as admin makes "admin" the author recorded on appended events.
        session = Diffusion.sessions().principal("admin").password("pw").noReconnection()
            .open("ws://127.0.0.1:" + port);
        timeSeries = session.feature(TimeSeries.class);
        query = timeSeries.rangeQuery().as(String.class);
        // The topic's event value type is set to "string", so String appends and String queries
        // match it.
        final TopicControl topicControl = session.feature(TopicControl.class);
        get(topicControl.addTopic("ts", topicControl.newSpecification(TopicType.TIME_SERIES)
            .withProperty(TopicSpecification.TIME_SERIES_EVENT_VALUE_TYPE, "string")));
    }

    @AfterEach
    void close() {
        session.close();
        server.close();
    }

    /** Appends the values with timestamps 1000, 2000, ... */
    private void appendAll(String... values) throws Exception {
        // Value i gets sequence i and timestamp 1000·(i+1). For example, "a","b","c" get sequences
        // 0,1,2 at 1000, 2000 and 3000 ms.
        for (int i = 0; i < values.length; i++) {
            get(timeSeries.append("ts", String.class, values[i], Instant.ofEpochMilli(1000L * (i + 1))));
        }
    }

    /** Runs a query, giving its events as "sequence=value", edits as "original>sequence=value". */
    private static List<String> run(RangeQuery<String> query) throws Exception {
        // An edit prints its original's sequence first. For example, editing event 0 to "A" as
        // sequence 2 gives "0>2=A".
        return get(query.selectFrom("ts")).stream()
            .map(e -> (e.isEditEvent() ? e.originalEvent().sequence() + ">" : "") + e.sequence() + "=" + e.value())
            .collect(Collectors.toList());
    }

    @Test
    void append() throws Exception {
        // The current time is taken before appending, so it bounds the timestamp the server
        // assigns.
        final long before = System.currentTimeMillis();
        final EventMetadata first = get(timeSeries.append("ts", String.class, "a"));
        final EventMetadata second = get(timeSeries.append("ts", String.class, "b"));
        // Sequences start at 0 and go up by one per append.
        assertEquals(0, first.sequence());
        assertEquals(1, second.sequence());
        assertEquals("admin", second.author());
        assertTrue(second.timestamp() >= before && second.timestamp() <= System.currentTimeMillis());
        assertEquals(List.of("0=a", "1=b"), run(query));
    }

    @Test
    void appendWithTimestamp() throws Exception {
        // An explicit timestamp is kept as given, both in the append result and in a later query.
        assertEquals(1234, get(timeSeries.append("ts", String.class, "a", Instant.ofEpochMilli(1234))).timestamp());
        assertEquals(1234, get(query.selectFrom("ts")).stream().findFirst().get().timestamp());
    }

    @Test
    void edit() throws Exception {
        appendAll("a", "b");
        final EventMetadata edit = get(timeSeries.edit("ts", 0, String.class, "A"));
        // The edit takes the next sequence, 2. A plain value query shows it in place of event 0,
        // in event 0's position.
        assertEquals(2, edit.sequence());
        assertEquals(List.of("0>2=A", "1=b"), run(query));
    }

    @Test
    void queryValues() throws Exception {
        appendAll("a", "b", "c", "d", "e", "f");
        // Events a–f have sequences 0–5 and timestamps 1000–6000. Both sequence bounds are
        // inclusive, and reversed bounds select the same range.
        assertEquals(List.of("2=c", "3=d", "4=e"), run(query.from(2).to(4)));
        assertEquals(List.of("2=c", "3=d", "4=e"), run(query.from(4).to(2)));
        // fromLast(2) keeps the last two events. untilLast(4) stops before the last four, so 6 − 4
        // = 2 events remain: 0 and 1.
        assertEquals(List.of("4=e", "5=f"), run(query.fromLast(2)));
        assertEquals(List.of("0=a", "1=b"), run(query.untilLast(4)));
        // Timestamp 2000 is sequence 1, and next(2) takes two events from there on.
        assertEquals(List.of("1=b", "2=c"), run(query.from(Instant.ofEpochMilli(2000)).next(2)));
        // previous(2) counts back from the anchor, including it, so anchor 3 gives sequences 2 and
        // 3.
        assertEquals(List.of("2=c", "3=d"), run(query.from(3).previous(2)));
        // nextMillis(2000) starting at 2000 takes 2000 and 3000 but not 4000, so the end of the
        // span is exclusive.
        assertEquals(List.of("1=b", "2=c"), run(query.from(Instant.ofEpochMilli(2000)).nextMillis(2000)));
        // The last timestamp is 6000, so the last 2000 ms reach back to 4000, inclusive: sequences
        // 3–5.
        assertEquals(List.of("3=d", "4=e", "5=f"), run(query.fromLastMillis(2000)));
        // toStart runs from sequence 2 back to the first event.
        assertEquals(List.of("0=a", "1=b", "2=c"), run(query.from(2).toStart()));

        // selectedCount still counts all 6 matching events, while only the 2 allowed by the limit
        // are returned, so the result is not complete.
        final QueryResult<String> limited = get(query.limit(2).selectFrom("ts"));
        assertEquals(6, limited.selectedCount());
        assertEquals(2, limited.stream().count());
        assertFalse(limited.isComplete());
    }

    @Test
    void queryEdits() throws Exception {
        // After these steps, a, b and c are sequences 0–2. A1 edits 0 as 3, C edits 2 as 4, and A2
        // edits 0 as 5.
        appendAll("a", "b", "c");
        get(timeSeries.edit("ts", 0, String.class, "A1"));
        get(timeSeries.edit("ts", 2, String.class, "C"));
        get(timeSeries.edit("ts", 0, String.class, "A2"));

        // An edit query lists each edited original followed by its edits in sequence order; b was
        // never edited and does not appear.
        assertEquals(List.of("0=a", "0>3=A1", "0>5=A2", "2=c", "2>4=C"), run(query.forEdits()));
        // latestEdits keeps only the newest edit of each original, so A1 (sequence 3) drops out.
        assertEquals(List.of("0=a", "0>5=A2", "2=c", "2>4=C"), run(query.forEdits().latestEdits()));
        // Starting the range at 1 drops original 0 and its edits.
        assertEquals(List.of("2=c", "2>4=C"), run(query.forEdits().from(1)));
        assertEquals(List.of("0=a", "0>5=A2"), run(query.forEdits().allEdits().fromLast(1)));
        // a value query with an edit range applies only the edits in it
        assertEquals(List.of("0>3=A1", "1=b", "2=c"), run(query.editRange().to(3)));
    }

    @Test
    void timeSeriesStream() throws Exception {
        // Events come in on a callback, so a blocking queue hands them to the test thread, which
        // polls with a timeout.
        final BlockingQueue<Event<String>> events = new LinkedBlockingQueue<>();
        // The stream is added before subscribing and appending, so both the append and the edit
        // reach it.
        session.feature(Topics.class).addTimeSeriesStream("ts", String.class, new Topics.ValueStream<Event<String>>() {
            @Override
            public void onValue(String path, TopicSpecification specification, Event<String> old, Event<String> value) {
                events.add(value);
            }

            @Override
            public void onSubscription(String path, TopicSpecification specification) {
            }

            @Override
            public void onUnsubscription(String path, TopicSpecification specification, Topics.UnsubscribeReason reason) {
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onError(ErrorReason errorReason) {
            }
        });
        get(session.feature(Topics.class).subscribe("ts"));
        get(timeSeries.append("ts", String.class, "a"));
        get(timeSeries.edit("ts", 0, String.class, "A"));

        final Event<String> appended = events.poll(10, TimeUnit.SECONDS);
        assertEquals("a", appended.value());
        assertEquals("admin", appended.author());
        // The edit arrives second, and its originalEvent points back to sequence 0.
        final Event<String> edited = events.poll(10, TimeUnit.SECONDS);
        assertEquals("A", edited.value());
        assertEquals(0, edited.originalEvent().sequence());
    }

    @Test
    void missingOrOtherTopicOrEvent() throws Exception {
        // A missing topic fails with NoSuchTopicException and a non-time-series topic with
        // IncompatibleTopicException, for both append and query. Editing sequence 1 when only 0
        // exists fails with NoSuchEventException.
        assertTrue(failure(timeSeries.append("missing", String.class, "a")) instanceof NoSuchTopicException);
        assertTrue(failure(query.selectFrom("missing")) instanceof NoSuchTopicException);
        get(session.feature(TopicControl.class).addTopic("plain", TopicType.STRING));
        assertTrue(failure(timeSeries.append("plain", String.class, "a")) instanceof IncompatibleTopicException);
        assertTrue(failure(query.selectFrom("plain")) instanceof IncompatibleTopicException);
        appendAll("a");
        assertTrue(failure(timeSeries.edit("ts", 1, String.class, "b")) instanceof TimeSeries.NoSuchEventException);
    }
}
