/*
 * Checks updates made through update streams, JSON patches and constraints, and checks that
 * subscribers receive deltas. Each test starts a fresh server and a session, then uses the
 * session's Topics and TopicControl features. fetch reads back a topic's current value through a
 * fetch request; the tests compare it to show whether an update took effect or left the value
 * alone. A second session, opened on the same port, shows that a session lock constraint fails for
 * a session that does not hold the lock.
 */
package com.dortaria.diffusion.client.features;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static com.dortaria.diffusion.client.session.StandInFixture.failure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.standin.StandInServer;

import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Update streams, JSON patches, session lock and partial JSON constraints, and values received as
 * deltas, against the stand-in server.
 */
@Timeout(60)
class TopicUpdateTest {

    /**
     * One constraint factory is shared by the constraint tests.
     */
    private final UpdateConstraint.Factory constraints = Diffusion.updateConstraints();
    private StandInServer server;
    private Session session;
    private Topics topics;
    private TopicControl topicControl;

    @BeforeEach
    void open() throws Exception {
        server = new StandInServer();
        session = open(server.start(0));
        topics = session.feature(Topics.class);
        topicControl = session.feature(TopicControl.class);
    }

    /**
     * Also used to open a second session on the same server in unsatisfiedConstraints.
     */
    private static Session open(int port) {
        return Diffusion.sessions().noReconnection().open("ws://127.0.0.1:" + port);
    }

    @AfterEach
    void close() {
        session.close();
        server.close();
    }

    private static JSON json(String text) {
        return Diffusion.dataTypes().json().fromJsonString(text);
    }

    /**
     * The value comes from the first result of the selector ">" + path. The topic must exist, or
     * get(0) on the empty result list throws.
     */
    private <T> T fetch(String path, Class<T> valueClass) throws Exception {
        return get(topics.fetchRequest().withValues(valueClass).fetch(">" + path)).results().get(0).value();
    }

    /**
     * A JSON specification, passed where a call may have to create the topic.
     */
    private TopicSpecification json() {
        return topicControl.newSpecification(TopicType.JSON);
    }

    @Test
    void updateStream() throws Exception {
        get(topicControl.addTopic("s", TopicType.STRING));
        // This stream is built without a specification for a topic that already exists, so every
        // set reports EXISTS.
        final UpdateStream<String> stream = topics.createUpdateStream("s", String.class);
        assertEquals(TopicCreationResult.EXISTS, get(stream.set("one")));
        // the topic retains its value, so the client sends this one as a delta
        assertEquals(TopicCreationResult.EXISTS, get(stream.set("one, two")));
        // validate also reports EXISTS, and get returns the last value this stream set.
        assertEquals(TopicCreationResult.EXISTS, get(stream.validate()));
        assertEquals("one, two", stream.get());
        assertEquals("one, two", fetch("s", String.class));
    }

    @Test
    void addAndSetStream() throws Exception {
        // A stream given a specification creates the topic on its first set (CREATED); later sets
        // report EXISTS.
        final UpdateStream<JSON> stream = topics.createUpdateStream("j", json(), JSON.class);
        assertEquals(TopicCreationResult.CREATED, get(stream.set(json("{\"a\":1,\"b\":\"text\"}"))));
        assertEquals(TopicCreationResult.EXISTS, get(stream.set(json("{\"a\":2,\"b\":\"text\"}"))));
        assertEquals("{\"a\":2,\"b\":\"text\"}", fetch("j", JSON.class).toJsonString());

        // A second stream on the now existing topic validates as EXISTS.
        final UpdateStream<JSON> validated = topics.createUpdateStream("j", json(), JSON.class);
        assertEquals(TopicCreationResult.EXISTS, get(validated.validate()));
    }

    @Test
    void updateStreamInvalidatedByOtherUpdatesAndRemoval() throws Exception {
        get(topicControl.addTopic("s", TopicType.STRING));
        // A set through the second stream invalidates the first, already validated stream.
        // Removing the topic then invalidates the second stream.
        final UpdateStream<String> first = topics.createUpdateStream("s", String.class);
        final UpdateStream<String> second = topics.createUpdateStream("s", String.class);
        get(first.validate());
        get(second.set("second"));
        assertTrue(failure(first.set("first")) instanceof InvalidUpdateStreamException);

        get(topicControl.removeTopics(">s"));
        assertTrue(failure(second.set("again")) instanceof InvalidUpdateStreamException);
    }

    @Test
    void applyJsonPatch() throws Exception {
        get(topics.addAndSet("j", json(), JSON.class, json("{\"a\":1,\"b\":[1,2],\"c\":{\"d\":\"x\"}}")));
        // Trace from {a:1,b:[1,2],c:{d:x}}: test /a 1.0 passes against 1; add /b/- gives [1,2,3];
        // add /b/0 gives [0,1,2,3]; /a is removed; /c/d becomes y; c is copied to e; b[1], which
        // is 1, moves to f.
        final TopicUpdate.JsonPatchResult applied = get(topics.applyJsonPatch("j", "[" +
            "{\"op\":\"test\",\"path\":\"/a\",\"value\":1.0}," +
            "{\"op\":\"add\",\"path\":\"/b/-\",\"value\":3}," +
            "{\"op\":\"add\",\"path\":\"/b/0\",\"value\":0}," +
            "{\"op\":\"remove\",\"path\":\"/a\"}," +
            "{\"op\":\"replace\",\"path\":\"/c/d\",\"value\":\"y\"}," +
            "{\"op\":\"copy\",\"from\":\"/c\",\"path\":\"/e\"}," +
            "{\"op\":\"move\",\"from\":\"/b/1\",\"path\":\"/f\"}]"));
        assertEquals(Optional.empty(), applied.failedOperation());
        final String patched = "{\"b\":[0,2,3],\"c\":{\"d\":\"y\"},\"e\":{\"d\":\"y\"},\"f\":1}";
        assertEquals(patched, fetch("j", JSON.class).toJsonString());

        // Operation 1 fails (z ≠ y), and the value stays unchanged, including /f, which operation
        // 0 would have removed. The patch is therefore applied all or nothing.
        final TopicUpdate.JsonPatchResult failed = get(topics.applyJsonPatch("j",
            "[{\"op\":\"remove\",\"path\":\"/f\"},{\"op\":\"test\",\"path\":\"/c/d\",\"value\":\"z\"}]"));
        assertEquals(Optional.of(1), failed.failedOperation());
        assertEquals(patched, fetch("j", JSON.class).toJsonString());
    }

    @Test
    void badJsonPatches() throws Exception {
        get(topicControl.addTopic("j", TopicType.JSON));
        // A remove with no path and text that is not valid JSON are both invalid patches, unlike a
        // well-formed patch that fails on the value.
        assertTrue(failure(topics.applyJsonPatch("j", "[{\"op\":\"remove\"}]"))
            instanceof TopicUpdate.InvalidPatchException);
        assertTrue(failure(topics.applyJsonPatch("j", "{\"op\":")) instanceof TopicUpdate.InvalidPatchException);
        // there is no value to patch
        assertTrue(failure(topics.applyJsonPatch("j", "[{\"op\":\"add\",\"path\":\"/a\",\"value\":1}]"))
            instanceof TopicUpdate.FailedPatchException);
    }

    @Test
    void satisfiedConstraints() throws Exception {
        // The updating session holds the lock, so the locked constraint is satisfied.
        final Session.SessionLock lock = get(session.lock("lock"));
        get(topicControl.addTopic("t", TopicType.STRING));
        get(topics.set("t", String.class, "locked", constraints.locked(lock)));
        assertEquals("locked", fetch("t", String.class));

        get(topics.addAndSet("j", json(), JSON.class, json("{\"s\":\"x\",\"n\":[5],\"d\":1.5}")));
        get(topics.set("j", JSON.class, json("{\"s\":\"y\"}"), constraints.jsonValue()
            .with("/s", String.class, "x")
            .with("/n/0", Long.class, 5L)
            .with("/d", Double.class, 1.5)
            .without("/n/1")));
        // Every jsonValue check held on the old value {s:x,n:[5],d:1.5}, including that n has no
        // index 1, so the set replaced the whole value.
        assertEquals("{\"s\":\"y\"}", fetch("j", JSON.class).toJsonString());
    }

    @Test
    void unsatisfiedConstraints() throws Exception {
        // A lock constraint holds only for the session that holds the lock: the other session
        // fails, and after unlock the owner fails too.
        final Session.SessionLock lock = get(session.lock("lock"));
        get(topics.addAndSet("j", json(), JSON.class, json("{\"s\":\"x\"}")));
        final Session other = open(server.getPort());
        try {
            final Topics otherTopics = other.feature(Topics.class);
            assertTrue(failure(otherTopics.set("j", JSON.class, json("1"), constraints.locked(lock)))
                instanceof UnsatisfiedConstraintException);
        }
        finally {
            other.close();
        }
        get(lock.unlock());
        assertTrue(failure(topics.set("j", JSON.class, json("2"), constraints.locked(lock)))
            instanceof UnsatisfiedConstraintException);
        // /s is "x", not "y"; and without("/s") fails because /s exists.
        assertTrue(failure(topics.set("j", JSON.class, json("3"), constraints.jsonValue().with("/s", String.class, "y")))
            instanceof UnsatisfiedConstraintException);
        assertTrue(failure(topics.set("j", JSON.class, json("4"), constraints.jsonValue().without("/s")))
            instanceof UnsatisfiedConstraintException);
        // noValue fails because the topic has a value. The final fetch shows that none of the
        // failed updates changed it.
        final UpdateStream<JSON> stream = topics.createUpdateStream("j", JSON.class, constraints.noValue());
        assertTrue(failure(stream.set(json("5"))) instanceof UnsatisfiedConstraintException);
        assertEquals("{\"s\":\"x\"}", fetch("j", JSON.class).toJsonString());
    }

    @Test
    void subscriberReceivesDelta() throws Exception {
        // The repeated 400-character text is left unchanged while only n changes, and the test
        // expects the server to send that update as a delta.
        final String big = "\"" + "long unchanged text ".repeat(20) + "\"";
        get(topics.addAndSet("d", json(), JSON.class, json("{\"n\":1,\"text\":" + big + "}")));
        final BlockingQueue<String> values = new LinkedBlockingQueue<>();
        final BlockingQueue<String> deltas = new LinkedBlockingQueue<>();
        // One recorder is registered twice: as a value stream it gets decoded values, and through
        // InternalTopics as a topic stream it sees the raw delta.
        topics.addStream(">d", JSON.class, new Recorder(values, deltas));
        ((InternalTopics) topics).addTopicStream(Diffusion.topicSelectors().parse(">d"), new Recorder(values, deltas));
        get(topics.subscribe(">d"));
        // The value stream receives the full value on subscription, and again after the set, while
        // the topic stream reports the delta.
        assertEquals("{\"n\":1,\"text\":" + big + "}", values.poll(10, TimeUnit.SECONDS));

        get(topics.set("d", JSON.class, json("{\"n\":2,\"text\":" + big + "}")));
        assertEquals("{\"n\":2,\"text\":" + big + "}", values.poll(10, TimeUnit.SECONDS));
        assertEquals("delta", deltas.poll(10, TimeUnit.SECONDS));
    }

    /**
     * As a value stream, records the values; as a topic stream (given the bytes the server sent),
     * records that a delta came.
     */
    private static final class Recorder implements Topics.ValueStream<JSON>, InternalTopics.TopicStream {
        /**
         * Both registrations share these queues. values holds JSON text; deltas holds one marker
         * per delta received.
         */
        private final BlockingQueue<String> values;
        private final BlockingQueue<String> deltas;

        Recorder(BlockingQueue<String> values, BlockingQueue<String> deltas) {
            this.values = values;
            this.deltas = deltas;
        }

        @Override
        public void onValue(String topicPath, TopicSpecification specification, JSON oldValue, JSON newValue) {
            values.add(newValue.toJsonString());
        }

        /**
         * Raw full values are ignored, so each decoded value goes into values only once.
         */
        @Override
        public void onValue(String topicPath, TopicSpecification specification, IBytes value) {
        }

        @Override
        public void onDelta(String topicPath, TopicSpecification specification, IBytes delta) {
            deltas.add("delta");
        }

        @Override
        public void onSubscription(String topicPath, TopicSpecification specification) {
        }

        @Override
        public void onUnsubscription(String topicPath, TopicSpecification specification, Topics.UnsubscribeReason reason) {
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onError(ErrorReason errorReason) {
        }
    }
}
