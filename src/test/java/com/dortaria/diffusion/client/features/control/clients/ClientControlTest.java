/*
 * Tests ClientControl from a session with the principal "control" acting on other sessions, which
 * open as "target" with a "group" user property. Every session opened through open() is added to
 * sessions and closed after the test, so a test can open as many as it needs. The operations are
 * driven either by a SessionId or by a session filter expression, and the filter forms report how
 * many sessions they selected. Further tests cover the session-properties listener, queue
 * threshold events, paged session fetches through InternalClientControl, and the failures for a
 * closed session and for filters that do not parse.
 */
package com.dortaria.diffusion.client.features.control.clients;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static com.dortaria.diffusion.client.session.StandInFixture.failure;
import static com.dortaria.diffusion.client.session.StandInFixture.eventually;
import static com.dortaria.diffusion.client.session.StandInFixture.serverSide;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.InvalidFilterException;
import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.client.features.Security;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.QueueEventStream;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.SessionPropertiesStream;
import com.dortaria.diffusion.client.features.control.impl.InternalClientControl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.io.bytes.ByteBufferIBytes;
import com.dortaria.diffusion.standin.ClientControlService;
import com.dortaria.diffusion.standin.PingsService;
import com.dortaria.diffusion.standin.StandInServer;
import com.dortaria.diffusion.standin.StandInSession;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Controlling other sessions, by session id and by session filter, against the stand-in server.
 */
@Timeout(60)
class ClientControlTest {

    /**
     * Holds the control session too, so close() closes every session any test opened.
     */
    private final List<Session> sessions = new ArrayList<>();
    private StandInServer server;
    private int port;
    private ClientControl clientControl;

    @BeforeEach
    void open() throws Exception {
        server = new StandInServer().principal("control", "pw").principal("target", "pw");
        port = server.start(0);
        // The control session has no user properties. Its principal, "control", is what several
        // filters below use to exclude it or match it.
        clientControl = open("control", Collections.emptyMap()).feature(ClientControl.class);
    }

    @AfterEach
    void close() {
        sessions.forEach(Session::close);
        server.close();
    }

    private Session open(String principal, Map<String, String> properties) {
        final Session session = Diffusion.sessions().noReconnection()
            .principal(principal).password("pw").properties(properties)
            .open("ws://127.0.0.1:" + port);
        sessions.add(session);
        return session;
    }

    /**
     * Target sessions share the principal "target" and differ only in their "group" value.
     */
    private Session target(String group) {
        return open("target", Collections.singletonMap("group", group));
    }

    private Map<String, String> properties(Session session, String... keys) throws Exception {
        // Only the requested keys are fetched. The results below show that a key a session lacks
        // is left out of the map.
        return get(clientControl.getSessionProperties(session.getSessionId(), Arrays.asList(keys)));
    }

    @Test
    void closeById() throws Exception {
        final Session target = target("a");
        get(clientControl.close(target.getSessionId()));
        // The close happens on the server and the client learns of it later, so the state is
        // polled with eventually() rather than checked once.
        assertTrue(eventually(() -> target.getState() == Session.State.CLOSED_BY_SERVER));
    }

    @Test
    void closeByFilter() throws Exception {
        final Session a = target("a");
        final Session b = target("b");
        // The filter matches principal "target" with group "a" or "c": session a matches, b has
        // group "b", and the control session has the principal "control", so the count is 1.
        assertEquals(1, get(clientControl.close("$Principal is 'target' and group in ['a', 'c']")).selected());
        assertTrue(eventually(() -> a.getState() == Session.State.CLOSED_BY_SERVER));
        assertTrue(b.getState().isConnected());
    }

    @Test
    void changeRoles() throws Exception {
        final Session a = target("a");
        final Session b = target("b");
        get(clientControl.changeRoles(a.getSessionId(), Collections.emptySet(), Set.of("R1", "R2")));
        assertEquals(Set.of("R1", "R2"), Diffusion.stringToRoles(properties(a, Session.ROLES).get(Session.ROLES)));
        // Only a has both R1 and R2, so one session is selected. It loses R1 and gains R3, leaving
        // R2 and R3.
        assertEquals(1, get(clientControl.changeRoles("has roles ['R1', 'R2']", Set.of("R1"), Set.of("R3"))));
        assertEquals(Set.of("R2", "R3"), Diffusion.stringToRoles(properties(a, Session.ROLES).get(Session.ROLES)));
        // b never had roles, and its ROLES property reads as an empty string rather than being
        // absent.
        assertEquals("", properties(b, Session.ROLES).get(Session.ROLES));
    }

    @Test
    void getSessionProperties() throws Exception {
        final Session target = target("a");
        // Passing ALL_FIXED_PROPERTIES as a key asks for every fixed property at once.
        final Map<String, String> fixed = properties(target, Session.ALL_FIXED_PROPERTIES);
        assertEquals(target.getSessionId().toString(), fixed.get(Session.SESSION_ID));
        assertEquals("target", fixed.get(Session.PRINCIPAL));
        assertEquals("JAVA", fixed.get(Session.CLIENT_TYPE));
        assertEquals("WEBSOCKET", fixed.get(Session.TRANSPORT));
        assertTrue(Long.parseLong(fixed.get(Session.START_TIME)) > 0);
        // ALL_USER_PROPERTIES returns only the properties the session opened with, here just
        // "group".
        assertEquals(Collections.singletonMap("group", "a"), properties(target, Session.ALL_USER_PROPERTIES));
    }

    @Test
    void setSessionPropertiesById() throws Exception {
        final Session target = open("target", Map.of("group", "a", "colour", "red"));
        final Map<String, String> changes = new HashMap<>();
        changes.put("group", "b");
        // A null value removes the property, which is why "colour" is gone from the result checked
        // below.
        changes.put("colour", null);
        changes.put("size", "9");
        final Map<String, String> previous = new HashMap<>();
        previous.put("group", "a");
        previous.put("colour", "red");
        // The result maps each key in the request to its old value, with null where the property
        // did not exist. A HashMap is used because Map.of rejects null values.
        previous.put("size", null);
        assertEquals(previous, get(clientControl.setSessionProperties(target.getSessionId(), changes)));
        assertEquals(Map.of("group", "b", "size", "9"), properties(target, Session.ALL_USER_PROPERTIES));
    }

    @Test
    void setSessionPropertiesByFilter() throws Exception {
        final Session a = target("a");
        final Session b = target("b");
        final Session c = target("c");
        // Sessions a and b match the group test, and the control session is excluded by principal.
        // c has group "c", so 2 sessions are selected.
        assertEquals(2, get(clientControl.setSessionProperties(
            "(group is 'a' or group is 'b') and $Principal ne 'control'",
            Collections.singletonMap("seen", "yes"))).selected());
        assertEquals("yes", properties(a, "seen").get("seen"));
        assertEquals("yes", properties(b, "seen").get("seen"));
        // c was not selected, so it has no "seen" property at all and the key is missing from the
        // returned map.
        assertFalse(properties(c, "seen").containsKey("seen"));
    }

    @Test
    void sessionPropertiesListener() throws Exception {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        get(clientControl.setSessionPropertiesListener(new SessionPropertiesStream() {
            @Override
            public void onSessionOpen(SessionId sessionId, Map<String, String> properties) {
                events.add(sessionId + " open " + properties);
            }

            @Override
            public void onSessionEvent(
                SessionId sessionId,
                EventType eventType,
                Map<String, String> properties,
                Map<String, String> previousValues) {
                // previousValues holds only the properties that changed, as the expected strings
                // below show.
                events.add(sessionId + " " + eventType + " " + properties + " was " + previousValues);
            }

            @Override
            public void onSessionClose(SessionId sessionId, Map<String, String> properties, CloseReason closeReason) {
                events.add(sessionId + " close " + properties + " " + closeReason);
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onError(ErrorReason errorReason) {
                events.add("error " + errorReason);
            }
        }, "group", Session.PRINCIPAL));
        final Session target = target("a");
        final SessionId id = target.getSessionId();
        // The expected text depends on the toString() and iteration order of the maps the listener
        // is given.
        assertEquals(id + " open {$Principal=target, group=a}", next(events, id));
        get(clientControl.setSessionProperties(id, Collections.singletonMap("group", "b")));
        assertEquals(id + " UPDATED {$Principal=target, group=b} was {group=a}", next(events, id));
        // The target changes its own principal. This shows up as an UPDATED event whose previous
        // values hold only the old principal.
        assertTrue(get(target.feature(Security.class).changePrincipal("control", Diffusion.credentials().password("pw"))));
        assertEquals(id + " UPDATED {$Principal=control, group=b} was {$Principal=target}", next(events, id));
        target.close();
        // After a client-side close, the last known properties are reported with CLOSED_BY_CLIENT.
        assertEquals(id + " close {$Principal=control, group=b} CLOSED_BY_CLIENT", next(events, id));
    }

    /** The next event about a session. */
    private static String next(BlockingQueue<String> events, SessionId id) throws InterruptedException {
        // Events about other sessions, such as the control session, are skipped. After 10 seconds
        // with no event, poll() returns null, and the caller's assertion then fails.
        while (true) {
            final String event = events.poll(10, TimeUnit.SECONDS);
            if (event == null || event.startsWith(id.toString())) {
                return event;
            }
        }
    }

    @Test
    void queueEvents() throws Exception {
        server.feature(ClientControlService.class).queueThresholds(20, 2);
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        get(clientControl.setQueueEventHandler(new QueueEventStream() {
            @Override
            public void onUpperThresholdCrossed(SessionId sessionId, MessageQueuePolicy policy) {
                events.add("upper " + sessionId + " " + policy.isConflated());
            }

            @Override
            public void onLowerThresholdCrossed(SessionId sessionId, MessageQueuePolicy policy) {
                events.add("lower " + sessionId + " " + policy.isConflated());
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onError(ErrorReason errorReason) {
                events.add("error " + errorReason);
            }
        }));
        final Session target = target("a");
        // The second target has group "b", so the filter below selects only the first.
        target("b");
        // the queue events report the policy that this sets
        assertEquals(1, get(clientControl.setConflated("group is 'a'", true)).selected());
        final StandInSession serverSide = serverSide(server, target);
        // a large message keeps the connection busy, so the pings behind it queue up
        serverSide.sendRequest(StandardServices.MESSAGING_SEND, new MessagingSendRequest(
            "large", Diffusion.dataTypes().binary(), ByteBufferIBytes.wrapBuffer(ByteBuffer.allocate(4 << 20))));
        // The 50 pings pile up behind the large message, so the queue rises past the upper
        // threshold and then falls below the lower one as it drains. That gives one event of each,
        // in that order.
        for (int i = 0; i < 50; i++) {
            server.feature(PingsService.class).ping(serverSide);
        }
        // The trailing "true" is the conflation policy set by setConflated() above.
        assertEquals("upper " + target.getSessionId() + " true", events.poll(10, TimeUnit.SECONDS));
        assertEquals("lower " + target.getSessionId() + " true", events.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void fetchSessions() throws Exception {
        final Session first = target("a");
        target("b");
        // This second control session has group "a" but is excluded by the principal filter.
        open("control", Collections.singletonMap("group", "a"));
        // sessionFetchRequest() exists only on InternalClientControl, hence the cast.
        final InternalClientControl.SessionFetchResult result = get(((InternalClientControl) clientControl)
            .sessionFetchRequest()
            .filter("$Principal is 'target'")
            .withProperties(Session.SESSION_ID, "group")
            .first(1)
            .fetch());
        // totalSelected() counts both target sessions even though first(1) returned only one,
        // which is also why hasMore() is true.
        assertEquals(2, result.totalSelected());
        assertTrue(result.hasMore());
        // Only the requested SESSION_ID and "group" properties come back, and the test expects the
        // first target opened to be the one returned.
        assertEquals(
            Map.of(Session.SESSION_ID, first.getSessionId().toString(), "group", "a"),
            result.sessions().get(0).properties());
    }

    @Test
    void unknownSession() throws Exception {
        final Session target = target("a");
        final SessionId id = target.getSessionId();
        target.close();
        // The test waits until the server has dropped the session, so every call below refers to
        // an id the server no longer knows.
        assertTrue(eventually(() -> server.getSession(id.toString()) == null));

        // Each id-based operation completes exceptionally with NoSuchSessionException rather than
        // completing normally.
        assertInstanceOf(NoSuchSessionException.class, failure(clientControl.close(id)));
        assertInstanceOf(NoSuchSessionException.class, failure(clientControl.setConflated(id, true)));
        assertInstanceOf(NoSuchSessionException.class,
            failure(clientControl.changeRoles(id, Collections.emptySet(), Set.of("R"))));
        assertInstanceOf(NoSuchSessionException.class,
            failure(clientControl.getSessionProperties(id, Collections.singleton(Session.PRINCIPAL))));
        assertInstanceOf(NoSuchSessionException.class,
            failure(clientControl.setSessionProperties(id, Collections.singletonMap("group", "b"))));
    }

    @Test
    void badFilter() throws Exception {
        // Each filter is malformed: a missing operand, an unclosed parenthesis, an unclosed
        // bracket, "=" where the test expects "is", and an unterminated quote. All five calls are
        // issued before any of them is awaited.
        final List<CompletableFuture<?>> calls = Arrays.asList(
            clientControl.close("group is"),
            clientControl.setConflated("(all", true),
            clientControl.changeRoles("has roles ['R'", Collections.emptySet(), Set.of("R")),
            clientControl.setSessionProperties("group = 'a'", Collections.singletonMap("x", "y")),
            ((InternalClientControl) clientControl).sessionFetchRequest().filter("group is 'a").fetch());
        for (CompletableFuture<?> call : calls) {
            final Throwable failure = failure(call);
            assertInstanceOf(InvalidFilterException.class, failure);
            // Each failure must carry at least one error report describing the parse problem.
            assertFalse(((InvalidFilterException) failure).getErrorReports().isEmpty());
        }
    }
}
