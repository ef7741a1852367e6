/*
 * Checks the InternalTopics operations used between servers: setting the topic details level,
 * passing missing-topic notifications to a branch handler, and reporting and querying topic
 * removal state. Tests cast the public Topics feature to InternalTopics and compare the client's
 * calls with state read from the server through InternalTopicsService, where serverSide finds the
 * server's view of the test session. Some tests must open the session as a server-to-server
 * connection or with an older protocol. Callbacks push strings onto the shared events queue, which
 * the test polls with a timeout.
 */
package com.dortaria.diffusion.client.features.impl;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static com.dortaria.diffusion.client.session.StandInFixture.serverSide;
import static java.util.concurrent.CompletableFuture.completedFuture;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.StandInFixture.Recorder;
import com.dortaria.diffusion.client.session.impl.SessionFactoryImpl;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.standin.InternalTopicsService;
import com.dortaria.diffusion.standin.StandInServer;

import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The internal Topics jobs that servers use between themselves, against the stand-in server.
 */
@Timeout(60)
class InternalTopicsTest {

    private StandInServer server;
    private int port;
    private Session session;
    /**
     * Filled by the missing-topic handler and the removal-state query handler, and polled by the
     * test thread.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @BeforeEach
    void open() throws Exception {
        server = new StandInServer();
        port = server.start(0);
    }

    @AfterEach
    void close() {
        // The session is opened partway through some tests, so it can still be null if a test
        // fails before that point.
        if (session != null) {
            session.close();
        }
        server.close();
    }

    private SessionFactoryImpl factory() {
        // The cast exposes SessionFactoryImpl-only settings such as requestedConnectionType and
        // requestedProtocol.
        return (SessionFactoryImpl) Diffusion.sessions().noReconnection();
    }

    private InternalTopics topics() {
        // The Topics feature of the session is used through its InternalTopics type, so that test
        // code can call the internal operations.
        return (InternalTopics) session.feature(Topics.class);
    }

    /** Opens a remote-server session subscribed to topic "a". */
    private void openRemoteServerSubscribedToA() throws Exception {
        // Opening as a server client connection makes this session look to the server like a
        // remote server.
        session = factory()
            .requestedConnectionType(InternalConnectionType.WEBSOCKET_SERVER_CLIENT)
            .open("ws://127.0.0.1:" + port);
        get(session.feature(TopicControl.class).addTopic("a", TopicType.STRING));
        final Recorder recorder = new Recorder();
        topics().addStream("a", String.class, recorder);
        get(topics().subscribe("a"));
        // Waiting for the subscription notification means that "a" is subscribed before removal
        // state is reported or queried for it.
        assertEquals("subscribed a", recorder.next());
    }

    @Test
    void setTopicDetailsLevel() throws Exception {
        // only sessions before protocol 19 send it; the protocol setter is package-private
        final Method requestedProtocol =
            SessionFactoryImpl.class.getDeclaredMethod("requestedProtocol", ProtocolVersion.class);
        requestedProtocol.setAccessible(true);
        // requestedProtocol returns the factory, which is cast back so that open can be called
        // with protocol 18 applied.
        session = ((SessionFactoryImpl) requestedProtocol.invoke(factory(), ProtocolVersion.PROTOCOL_18_VERSION))
            .open("ws://127.0.0.1:" + port);

        // The operation completes with a null result, so the assertion only shows that it
        // succeeded.
        assertNull(get(topics().setTopicDetailsLevel()));
        // The server records full topic details for this session once the call has completed.
        assertTrue(server.feature(InternalTopicsService.class).hasFullTopicDetails(serverSide(server, session)));
    }

    @Test
    void notifyMissingTopicToBranchHandler() throws Exception {
        final Session handlerSession = Diffusion.sessions().noReconnection().open("ws://127.0.0.1:" + port);
        try {
            get(handlerSession.feature(TopicControl.class).addMissingTopicHandler(
                "m",
                new TopicControl.MissingTopicNotificationStream() {
                    @Override
                    public void onMissingTopic(TopicControl.MissingTopicNotification notification) {
                        events.add(notification.getSessionId() + " " + notification.getTopicSelector());
                    }

                    @Override
                    public void onClose() {
                    }

                    @Override
                    public void onError(ErrorReason errorReason) {
                        events.add("error " + errorReason);
                    }
                }));
            session = Diffusion.sessions().noReconnection().open("ws://127.0.0.1:" + port);
            // An id for a session that does not exist on this server, passed on as if it were a
            // session from another server.
            final SessionIdImpl otherServersSession = new SessionIdImpl(7, 8);

            // True means a handler for branch "m" took the notification for ">m/x".
            assertTrue(get(topics().notifyMissingTopic(
                otherServersSession, Diffusion.topicSelectors().parse(">m/x"))));
            // The handler receives the same session id and selector that were sent, joined by a
            // space in the event string.
            assertEquals(
                otherServersSession + " " + Diffusion.topicSelectors().parse(">m/x"),
                events.poll(10, TimeUnit.SECONDS));

            // a branch with no handler
            assertFalse(get(topics().notifyMissingTopic(
                otherServersSession, Diffusion.topicSelectors().parse(">n/x"))));
        }
        finally {
            handlerSession.close();
        }
    }

    @Test
    void notifyTopicRemovalState() throws Exception {
        openRemoteServerSubscribedToA();

        get(topics().notifyTopicRemovalState("a", true));
        assertEquals(
            Boolean.TRUE,
            server.feature(InternalTopicsService.class).isTopicRemovalSatisfied(serverSide(server, session), "a"));
    }

    @Test
    void queryTopicRemovalStateAnsweredByHandler() throws Exception {
        openRemoteServerSubscribedToA();
        // The handler records the queried path and answers at once with an unsatisfied state.
        topics().setTopicRemovalStateQueryHandler(path -> {
            events.add(path);
            return completedFuture(new TopicRemovalStateResponse(false, 2));
        });

        final InternalTopicsService service = server.feature(InternalTopicsService.class);
        // The server's query reaches the client handler and returns its response unchanged.
        assertEquals(
            new TopicRemovalStateResponse(false, 2),
            get(service.queryTopicRemovalState(serverSide(server, session), "a")));
        assertEquals("a", events.poll(10, TimeUnit.SECONDS));
        // After the query the server also keeps the handler's answer, false, as this session's
        // removal state for "a".
        assertEquals(Boolean.FALSE, service.isTopicRemovalSatisfied(serverSide(server, session), "a"));
    }
}
