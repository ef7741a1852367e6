/*
 * Checks that a control session can subscribe and unsubscribe other sessions, either by session id
 * or by a session-property filter, and can route subscriptions to routing topics. Each test starts
 * a fresh StandInServer and opens a control session whose SubscriptionControl feature does the
 * work. Other sessions are opened through the open helper, which tags each one with a "colour"
 * property that the filters select on. Recorders attached as fallback streams turn what a
 * subscribed session is told into strings such as "subscribed a" or "a=one", which the assertions
 * read in arrival order.
 */
package com.dortaria.diffusion.client.features.control.topics;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static com.dortaria.diffusion.client.session.StandInFixture.failure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.InvalidFilterException;
import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.StandInFixture.Recorder;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.session.StandInFixture;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Subscribing other sessions by id and by filter, and routing subscriptions, against the stand-in
 * server.
 */
@Timeout(60)
class SubscriptionControlTest {

    /**
     * Every session opened through open(String) is kept here so that close() can shut them all,
     * including ones a test never names, such as the "blue" session.
     */
    private final List<Session> sessions = new ArrayList<>();
    private StandInServer server;
    private int port;
    private Session control;
    private SubscriptionControl subscriptionControl;

    @BeforeEach
    void open() throws Exception {
        server = new StandInServer();
        // start(0) returns the port that every session URL below is built from, so port must be
        // set before any open call.
        port = server.start(0);
        control = open("control");
        subscriptionControl = control.feature(SubscriptionControl.class);
    }

    @AfterEach
    void close() {
        // Sessions are closed before the server so that each close is sent to a server that is
        // still running.
        sessions.forEach(Session::close);
        server.close();
    }

    /**
     * The "colour" property is what the filters in subscribeAndUnsubscribeByFilter match on, for
     * example "colour is 'red'".
     */
    private Session open(String colour) throws Exception {
        final Session session = Diffusion.sessions().noReconnection()
            .property("colour", colour)
            .open("ws://127.0.0.1:" + port);
        sessions.add(session);
        return session;
    }

    private Recorder recorder(Session session) {
        final Recorder recorder = new Recorder();
        // A fallback stream receives values for any subscribed String topic that has no more
        // specific stream, so subscriptions made by the control session still reach the recorder.
        session.feature(Topics.class).addFallbackStream(String.class, recorder);
        return recorder;
    }

    /**
     * Adds a topic and sets its first value through the control session, waiting for the server's
     * reply before returning.
     */
    private void addAndSet(String path, TopicType type, String value) throws Exception {
        get(control.feature(Topics.class).addAndSet(
            path, control.feature(TopicControl.class).newSpecification(type), String.class, value));
    }

    @Test
    void subscribeAndUnsubscribeById() throws Exception {
        addAndSet("a", TopicType.STRING, "one");
        final Session other = open("red");
        final Recorder recorder = recorder(other);

        get(subscriptionControl.subscribe(other.getSessionId(), ">a"));
        // The subscription notification comes before the first value, so the two assertions must
        // stay in this order.
        assertEquals("subscribed a", recorder.next());
        assertEquals("a=one", recorder.next());

        get(subscriptionControl.unsubscribe(other.getSessionId(), ">a"));
        // The reason "CONTROL" shows that the unsubscription came from another session rather than
        // from the subscriber itself.
        assertEquals("unsubscribed a CONTROL", recorder.next());
    }

    @Test
    void subscribeAndUnsubscribeByFilter() throws Exception {
        get(control.feature(TopicControl.class).addTopic("f", TopicType.STRING));
        final Recorder red = recorder(open("red"));
        open("blue");
        final Recorder redToo = recorder(open("red"));

        // Of the three sessions besides the control session, only the two tagged "red" match, so
        // numberSelected is 2 and the blue session's matching has no recorder to check.
        assertEquals(2, get(subscriptionControl.subscribeByFilter("colour is 'red'", ">f")).numberSelected());
        assertEquals("subscribed f", red.next());
        assertEquals("subscribed f", redToo.next());

        // The filter matches both colours, so 3 sessions are selected, but the blue session was
        // never subscribed and has no recorder, so only the two red unsubscriptions are checked.
        assertEquals(3, get(subscriptionControl.unsubscribeByFilter("colour in ['red', 'blue']", ">f"))
            .numberSelected());
        assertEquals("unsubscribed f CONTROL", red.next());
        assertEquals("unsubscribed f CONTROL", redToo.next());
    }

    @Test
    void unknownSessionOrInvalidFilter() throws Exception {
        final Session other = open("red");
        final SessionId gone = other.getSessionId();
        other.close();
        // The server drops the closed session asynchronously, so the test waits until the server
        // no longer knows the id before expecting NoSuchSessionException.
        assertTrue(StandInFixture.eventually(() -> server.getSession(gone.toString()) == null));

        assertInstanceOf(NoSuchSessionException.class, failure(subscriptionControl.subscribe(gone, ">a")));
        assertInstanceOf(NoSuchSessionException.class, failure(subscriptionControl.unsubscribe(gone, ">a")));
        // "colour is" has no value and "(all" has no closing bracket, so both filters fail to
        // parse and the futures fail with InvalidFilterException.
        assertInstanceOf(InvalidFilterException.class,
            failure(subscriptionControl.subscribeByFilter("colour is", ">a")));
        assertInstanceOf(InvalidFilterException.class,
            failure(subscriptionControl.unsubscribeByFilter("(all", ">a")));
    }

    @Test
    void routeSubscription() throws Exception {
        addAndSet("target/one", TopicType.STRING, "routed");
        get(control.feature(TopicControl.class).addTopic("routing/r", TopicType.ROUTING));
        final BlockingQueue<CompletableFuture<?>> routed = new LinkedBlockingQueue<>();
        get(subscriptionControl.addRoutingSubscriptionHandler("routing", new RoutingHandler(routed, "target/one")));

        final Session subscriber = open("red");
        final Recorder recorder = recorder(subscriber);
        get(subscriber.feature(Topics.class).subscribe(">routing/r"));
        get(routed.poll(10, TimeUnit.SECONDS));
        assertEquals("subscribed routing/r", recorder.next());
        assertEquals("routing/r=routed", recorder.next());

        get(control.feature(Topics.class).set("target/one", String.class, "again"));
        // Later updates to the target topic reach the subscriber under the routing topic's path,
        // so the route keeps following target/one.
        assertEquals("routing/r=again", recorder.next());
    }

    @Test
    void routeToMissingTopic() throws Exception {
        get(control.feature(TopicControl.class).addTopic("routing/r", TopicType.ROUTING));
        final BlockingQueue<CompletableFuture<?>> routed = new LinkedBlockingQueue<>();
        get(subscriptionControl.addRoutingSubscriptionHandler("routing", new RoutingHandler(routed, "missing")));

        get(open("red").feature(Topics.class).subscribe(">routing/r"));
        // Routing to a path with no topic makes the future returned by route fail with
        // RoutingSubscriptionException, which failure unwraps.
        assertInstanceOf(RoutingSubscriptionException.class, failure(routed.poll(10, TimeUnit.SECONDS)));
    }

    /** Routes every request to one path and records the outcome. */
    private static final class RoutingHandler implements SubscriptionControl.RoutingSubscriptionRequest.RoutingHandler {
        /**
         * Receives the future from each route call so the test thread can wait on its outcome.
         */
        private final BlockingQueue<CompletableFuture<?>> routed;
        private final String target;

        RoutingHandler(BlockingQueue<CompletableFuture<?>> routed, String target) {
            this.routed = routed;
            this.target = target;
        }

        @Override
        public void onSubscriptionRequest(SubscriptionControl.RoutingSubscriptionRequest request) {
            // The future is queued rather than waited on here, so the callback returns at once and
            // the test decides how long to wait.
            routed.add(request.route(target));
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onError(ErrorReason errorReason) {
        }
    }
}
