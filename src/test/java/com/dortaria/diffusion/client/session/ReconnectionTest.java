/*
 * Checks that after the server drops a session's connection, the session moves to
 * RECOVERING_RECONNECT, then reconnects with the same session id and receives a topic value set
 * while it was away. It also checks that reconnecting to a session the server has closed ends in
 * CLOSED_FAILED, and that a client close ends the server's session. Gate holds each reconnection
 * attempt until the test opens it, so a test can act while the client is recovering. Every state
 * change seen by sessions made with open goes into one queue that awaitState drains. Opened
 * sessions are collected so that teardown can close them once the gate is open.
 */
package com.dortaria.diffusion.client.session;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static com.dortaria.diffusion.client.session.StandInFixture.eventually;
import static com.dortaria.diffusion.client.session.StandInFixture.serverSide;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.Pings;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.standin.StandInServer;
import com.dortaria.diffusion.standin.StandInSession;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Reconnection to the stand-in server after it drops a session's connection.
 */
@Timeout(60)
class ReconnectionTest {

    /** Longer than the tests wait for anything, so that no result comes from the timeout. */
    private static final int RECONNECTION_TIMEOUT = 20_000;

    /**
     * Also holds the second session opened in the first test, so teardown closes every session
     * created here.
     */
    private final List<Session> sessions = new ArrayList<>();
    /**
     * Only sessions opened through open feed this queue; the session opened with noReconnection
     * has no listener.
     */
    private final BlockingQueue<Session.State> states = new LinkedBlockingQueue<>();
    /**
     * One gate serves the whole test; once opened the latch stays open, so any later attempt
     * starts without waiting.
     */
    private final Gate gate = new Gate();
    private StandInServer server;
    private int port;

    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer();
        port = server.start(0);
    }

    @AfterEach
    void stopServer() {
        // Opening the gate first releases any attempt blocked in performReconnection, so closing
        // does not wait up to ten seconds on it.
        gate.open();
        sessions.forEach(Session::close);
        server.close();
    }

    /** Starts a reconnection attempt once the test opens the gate. */
    private static final class Gate implements ReconnectionStrategy {
        private final CountDownLatch opened = new CountDownLatch(1);

        @Override
        public void performReconnection(ReconnectionAttempt attempt) {
            try {
                // If the gate is not opened within ten seconds, await returns false and the
                // attempt starts anyway, so the gate only delays reconnection and never prevents
                // it.
                opened.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                // The interrupt flag is restored, and the attempt still starts.
                Thread.currentThread().interrupt();
            }
            attempt.start();
        }

        void open() {
            opened.countDown();
        }
    }

    private Session open(String scheme) throws Exception {
        // The listener records only the new state of each transition, in order.
        final Session session = Diffusion.sessions()
            .reconnectionTimeout(RECONNECTION_TIMEOUT)
            .reconnectionStrategy(gate)
            .listener((s, oldState, newState) -> states.add(newState))
            .open(scheme + "://127.0.0.1:" + port);
        sessions.add(session);
        return session;
    }

    /**
     * Consumes states until the expected one arrives and discards those before it; each poll waits
     * up to ten seconds and fails with the list seen so far. States after the expected one stay
     * queued for the next call.
     */
    private void awaitState(Session.State expected) throws InterruptedException {
        final List<Session.State> seen = new ArrayList<>();
        while (!seen.contains(expected)) {
            final Session.State state = states.poll(10, TimeUnit.SECONDS);
            assertNotNull(state, "waiting for " + expected + ", saw " + seen);
            seen.add(state);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "ws", "xhr" })
    void reconnectsAndReceivesWhatItMissed(String scheme) throws Exception {
        final Session session = open(scheme);
        final Topics topics = session.feature(Topics.class);
        final StandInFixture.Recorder values = new StandInFixture.Recorder();
        // The stream is added before the topic exists and before subscribing, so the recorder sees
        // the subscription and then the initial value.
        topics.addStream("r", String.class, values);
        get(topics.addAndSet("r", Diffusion.newTopicSpecification(TopicType.STRING), String.class, "before"));
        get(topics.subscribe("r"));
        assertEquals("subscribed r", values.next());
        assertEquals("r=before", values.next());
        final SessionId id = session.getSessionId();

        // Only the connection is dropped and the server's session survives; the gate keeps the
        // client in recovery.
        serverSide(server, session).dropConnection();
        awaitState(Session.State.RECOVERING_RECONNECT);
        // A second session sets the topic while the first is away, so the new value can reach the
        // first session only after it reconnects.
        final Session other = Diffusion.sessions().noReconnection().open("ws://127.0.0.1:" + port);
        sessions.add(other);
        get(other.feature(Topics.class).set("r", String.class, "while away"));
        // The ping is requested during recovery, and get(ping) at the end shows that it completes
        // after reconnection.
        final CompletableFuture<?> ping = session.feature(Pings.class).pingServer();
        gate.open();

        awaitState(Session.State.CONNECTED_ACTIVE);
        // An unchanged id shows that the server resumed the same session rather than starting a
        // new one.
        assertEquals(id, session.getSessionId());
        assertEquals("r=while away", values.next());
        get(ping);
    }

    @Test
    void reconnectionToADroppedSessionFails() throws Exception {
        final Session session = open("ws");
        final StandInSession serverSession = serverSide(server, session);

        serverSession.dropConnection();
        awaitState(Session.State.RECOVERING_RECONNECT);
        // as the server does once the reconnection timeout has passed
        serverSession.close();
        // With the server's session closed, the released attempt has no session to resume.
        gate.open();

        awaitState(Session.State.CLOSED_FAILED);
    }

    @ParameterizedTest
    @ValueSource(strings = { "ws", "xhr" })
    void closeIsNotALostConnection(String scheme) throws Exception {
        final Session session = open(scheme);

        session.close();

        // The server ending the session shows that the close was not treated as a lost connection
        // awaiting reconnection; eventually polls for up to ten seconds.
        assertTrue(eventually(() -> server.getSessions().isEmpty()), "the server ends the session");
    }
}
