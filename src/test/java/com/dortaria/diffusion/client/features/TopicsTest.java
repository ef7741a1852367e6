/*
 * Checks topic management, subscription, setting and fetching. Each test starts a fresh server,
 * opens a session, and uses its Topics and TopicControl features. Streams are added before
 * subscribing. StandInFixture's Recorder then yields the events in order as strings: "subscribed
 * path", "path=value" and "unsubscribed path REASON". The paths helper reduces a fetch result to
 * its topic paths, in the order the server returned them.
 */
package com.dortaria.diffusion.client.features;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static com.dortaria.diffusion.client.session.StandInFixture.failure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.features.control.topics.TopicControl.AddTopicResult;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.StandInFixture.Recorder;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.standin.StandInServer;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Adding, removing, subscribing to, setting and fetching topics against the stand-in server.
 */
@Timeout(60)
class TopicsTest {

    private StandInServer server;
    private Session session;
    private Topics topics;
    private TopicControl topicControl;

    @BeforeEach
    void open() throws Exception {
        server = new StandInServer();
        final int port = server.start(0);
        session = Diffusion.sessions().noReconnection().open("ws://127.0.0.1:" + port);
        topics = session.feature(Topics.class);
        topicControl = session.feature(TopicControl.class);
    }

    @AfterEach
    void close() {
        session.close();
        server.close();
    }

    @Test
    void addTopic() throws Exception {
        // Adding the same topic again gives EXISTS, not a failure, and a fetch without values
        // still reports the type.
        assertEquals(AddTopicResult.CREATED, get(topicControl.addTopic("a/b", TopicType.STRING)));
        assertEquals(AddTopicResult.EXISTS, get(topicControl.addTopic("a/b", TopicType.STRING)));
        assertEquals(TopicType.STRING, get(topics.fetchRequest().fetch(">a/b")).results().get(0).type());
    }

    @Test
    void addIncompatibleOrInvalidTopic() throws Exception {
        get(topicControl.addTopic("a/b", TopicType.STRING));
        // A different type, or the same type with a different property, at an existing path fails
        // with ExistingTopicException. The empty segment in "a//b" makes the path invalid.
        assertTrue(failure(topicControl.addTopic("a/b", TopicType.JSON)) instanceof TopicControl.ExistingTopicException);
        final TopicSpecification other = topicControl.newSpecification(TopicType.STRING)
            .withProperty(TopicSpecification.DONT_RETAIN_VALUE, "true");
        assertTrue(failure(topicControl.addTopic("a/b", other)) instanceof TopicControl.ExistingTopicException);
        assertTrue(failure(topicControl.addTopic("a//b", TopicType.STRING)) instanceof TopicControl.InvalidTopicPathException);
    }

    @Test
    void removeTopics() throws Exception {
        get(topicControl.addTopic("a/b", TopicType.STRING));
        get(topicControl.addTopic("a/c", TopicType.STRING));
        get(topicControl.addTopic("x", TopicType.STRING));
        final Recorder recorder = new Recorder();
        // "?a//" selects a/b and a/c but not x. The stream is added first, so the recorder sees
        // the subscriptions.
        topics.addStream("?a//", String.class, recorder);
        get(topics.subscribe("?a//"));
        assertEquals("subscribed a/b", recorder.next());
        assertEquals("subscribed a/c", recorder.next());

        // Both selected topics are removed, their streams report REMOVAL, and a fetch over "*.*"
        // finds only x.
        assertEquals(2, get(topicControl.removeTopics("?a//")).removedCount());
        assertEquals("unsubscribed a/b REMOVAL", recorder.next());
        assertEquals("unsubscribed a/c REMOVAL", recorder.next());
        assertEquals(List.of("x"), paths(get(topics.fetchRequest().fetch("*.*"))));
    }

    @Test
    void subscribeAndReceiveValues() throws Exception {
        get(topics.addAndSet("s/one", topicControl.newSpecification(TopicType.STRING), String.class, "first"));
        final Recorder recorder = new Recorder();
        topics.addStream("?s//", String.class, recorder);
        get(topics.subscribe("?s//"));
        // On subscribing, the recorder gets the subscription first and then the topic's current
        // value.
        assertEquals("subscribed s/one", recorder.next());
        assertEquals("s/one=first", recorder.next());

        get(topics.set("s/one", String.class, "second"));
        assertEquals("s/one=second", recorder.next());

        // a topic added later that the selector selects
        get(topicControl.addTopic("s/two", TopicType.STRING));
        assertEquals("subscribed s/two", recorder.next());
        get(topics.set("s/two", String.class, "third"));
        assertEquals("s/two=third", recorder.next());

        get(topics.unsubscribe("s/one"));
        // After the unsubscribe, the set to s/one produces no event, so the next one recorded is
        // s/two's.
        assertEquals("unsubscribed s/one REQUESTED", recorder.next());
        get(topics.set("s/one", String.class, "fourth"));
        get(topics.set("s/two", String.class, "fifth"));
        assertEquals("s/two=fifth", recorder.next());
    }

    @Test
    void set() throws Exception {
        get(topicControl.addTopic("t", TopicType.STRING));
        get(topics.set("t", String.class, "value"));
        assertEquals(
            "value",
            get(topics.fetchRequest().withValues(String.class).fetch(">t")).results().get(0).value());
    }

    @Test
    void setMissingTopicOrWrongType() throws Exception {
        // A missing topic gives NoSuchTopicException; a String value for an INT64 topic gives
        // IncompatibleTopicException.
        assertTrue(failure(topics.set("missing", String.class, "value")) instanceof NoSuchTopicException);
        get(topicControl.addTopic("t", TopicType.INT64));
        assertTrue(failure(topics.set("t", String.class, "value")) instanceof IncompatibleTopicException);
    }

    @Test
    void setWithConstraint() throws Exception {
        final UpdateConstraint.Factory constraints = Diffusion.updateConstraints();
        get(topicControl.addTopic("t", TopicType.STRING));
        get(topics.set("t", String.class, "one", constraints.noValue()));
        assertTrue(failure(topics.set("t", String.class, "two", constraints.noValue()))
            instanceof UnsatisfiedConstraintException);
        get(topics.set("t", String.class, "two", constraints.value("one")));
    }

    @Test
    void addAndSet() throws Exception {
        final TopicSpecification specification = topicControl.newSpecification(TopicType.STRING);
        // The second call finds the topic (EXISTS) but still sets its value to "two".
        assertEquals(TopicCreationResult.CREATED, get(topics.addAndSet("t", specification, String.class, "one")));
        assertEquals(TopicCreationResult.EXISTS, get(topics.addAndSet("t", specification, String.class, "two")));
        assertEquals(
            "two",
            get(topics.fetchRequest().withValues(String.class).fetch(">t")).results().get(0).value());
    }

    @Test
    void fetch() throws Exception {
        // f/a and f/b get values, f/c has none, f/d is JSON, and g lies outside "?f//".
        final TopicSpecification string = topicControl.newSpecification(TopicType.STRING);
        get(topics.addAndSet("f/a", string, String.class, "A"));
        get(topics.addAndSet("f/b", string.withProperty(TopicSpecification.DONT_RETAIN_VALUE, "false"),
            String.class, "B"));
        get(topicControl.addTopic("f/c", TopicType.STRING));
        get(topicControl.addTopic("f/d", TopicType.JSON));
        get(topicControl.addTopic("g", TopicType.STRING));

        final Topics.FetchResult<Void> all = get(topics.fetchRequest().fetch("?f//"));
        assertEquals(List.of("f/a", "f/b", "f/c", "f/d"), paths(all));
        assertFalse(all.hasMore());
        // Without withValues, the results carry no values.
        assertNull(all.results().get(0).value());

        final Topics.FetchResult<String> values = get(topics.fetchRequest()
            .topicTypes(EnumSet.of(TopicType.STRING))
            .withValues(String.class)
            .fetch("?f//"));
        // The type filter drops f/d, and f/c has no value, so index 2 is null.
        assertEquals(List.of("f/a", "f/b", "f/c"), paths(values));
        assertEquals("A", values.results().get(0).value());
        assertNull(values.results().get(2).value());

        // after and before are exclusive, so f/a and f/d are left out, and g sorts past f/d.
        final Topics.FetchResult<Void> range = get(topics.fetchRequest().after("f/a").before("f/d").fetch("*.*"));
        assertEquals(List.of("f/b", "f/c"), paths(range));

        // first(2) takes the first two paths in order; hasMore is true because f/c and f/d are
        // left.
        final Topics.FetchResult<Void> first = get(topics.fetchRequest().first(2).fetch("?f//"));
        assertEquals(List.of("f/a", "f/b"), paths(first));
        assertTrue(first.hasMore());

        final Topics.FetchResult<Void> last = get(topics.fetchRequest().last(1).fetch("?f//"));
        // last(1) takes only f/d, with three paths left before it.
        assertEquals(List.of("f/d"), paths(last));
        assertTrue(last.hasMore());

        final Topics.FetchResult<Void> json =
            get(topics.fetchRequest().topicTypes(EnumSet.of(TopicType.JSON)).fetch("*.*"));
        assertEquals(List.of("f/d"), paths(json));

        // withProperties returns a specification: f/a reports an empty property map and the type
        // STRING.
        final Topics.FetchResult<Void> properties = get(topics.fetchRequest().withProperties().fetch("?f//"));
        assertEquals(Collections.emptyMap(), properties.results().get(0).specification().getProperties());
        assertEquals(TopicType.STRING, properties.results().get(0).specification().getType());
    }

    private static List<String> paths(Topics.FetchResult<?> result) {
        return result.results().stream().map(Topics.FetchResult.TopicResult::path).collect(Collectors.toList());
    }
}
