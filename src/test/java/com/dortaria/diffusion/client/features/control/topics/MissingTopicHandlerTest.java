/*
 * Tests a missing-topic handler. handlerSession registers AddingHandler for the branch "m", and
 * subscriber then subscribes to a selector with no matching topic. The handler is notified with
 * the subscriber's session id and the selector, and it adds the topic, after which the
 * subscription reaches the subscriber's fallback stream. Closing the registration is reported to
 * the handler through onClose().
 */
package com.dortaria.diffusion.client.features.control.topics;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.StandInFixture.Recorder;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.standin.StandInServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Missing-topic handlers against the stand-in server.
 */
@Timeout(60)
class MissingTopicHandlerTest {

    private StandInServer server;
    private Session handlerSession;
    private Session subscriber;
    /**
     * Filled from the handler callbacks and read by the test with a timeout. The queue is
     * thread-safe, so that split works whatever thread delivers the notifications.
     */
    private final BlockingQueue<String> notifications = new LinkedBlockingQueue<>();

    @BeforeEach
    void open() throws Exception {
        server = new StandInServer();
        final int port = server.start(0);
        handlerSession = Diffusion.sessions().noReconnection().open("ws://127.0.0.1:" + port);
        subscriber = Diffusion.sessions().noReconnection().open("ws://127.0.0.1:" + port);
    }

    @AfterEach
    void close() {
        subscriber.close();
        handlerSession.close();
        server.close();
    }

    /** Records each notification and adds the missing topic. */
    private final class AddingHandler implements TopicControl.MissingTopicNotificationStream {
        @Override
        public void onMissingTopic(TopicControl.MissingTopicNotification notification) {
            // The record combines the id of the session that subscribed with the selector
            // expression it used.
            notifications.add(notification.getSessionId() + " " + notification.getTopicSelector().getExpression());
            // The future from addTopic() is not awaited here. The STRING type matches the String
            // fallback stream the subscriber registers.
            handlerSession.feature(TopicControl.class).addTopic(notification.getTopicPath(), TopicType.STRING);
        }

        @Override
        public void onClose() {
            notifications.add("closed");
        }

        @Override
        public void onError(ErrorReason errorReason) {
            notifications.add("error " + errorReason);
        }
    }

    @Test
    void handlerAddsMissingTopicUntilClosed() throws Exception {
        final Registration registration =
            get(handlerSession.feature(TopicControl.class).addMissingTopicHandler("m", new AddingHandler()));
        final Topics topics = subscriber.feature(Topics.class);
        final Recorder recorder = new Recorder();
        // The fallback stream receives values for subscriptions that have no more specific stream,
        // and Recorder records them as text such as "subscribed m/x".
        topics.addFallbackStream(String.class, recorder);

        get(topics.subscribe(">m/x"));
        assertEquals(subscriber.getSessionId() + " >m/x", notifications.poll(10, TimeUnit.SECONDS));
        assertEquals("subscribed m/x", recorder.next());

        get(registration.close());
        // Closing the registration calls onClose(), which queues "closed".
        assertEquals("closed", notifications.poll(10, TimeUnit.SECONDS));
    }
}
