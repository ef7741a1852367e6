package com.dortaria.diffusion.client.features.control.topics;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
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
            notifications.add(notification.getSessionId() + " " + notification.getTopicSelector().getExpression());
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
    void handlerAddsMissingTopic() throws Exception {
        get(handlerSession.feature(TopicControl.class).addMissingTopicHandler("m", new AddingHandler()));
        final BlockingQueue<String> subscriptions = new LinkedBlockingQueue<>();
        final Topics topics = subscriber.feature(Topics.class);
        topics.addFallbackStream(String.class, new Topics.ValueStream<String>() {
            @Override
            public void onSubscription(String topicPath, TopicSpecification specification) {
                subscriptions.add(topicPath);
            }

            @Override
            public void onUnsubscription(String topicPath, TopicSpecification specification,
                Topics.UnsubscribeReason reason) {
            }

            @Override
            public void onValue(String topicPath, TopicSpecification specification, String oldValue,
                String newValue) {
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onError(ErrorReason errorReason) {
            }
        });

        get(topics.subscribe(">m/x"));
        assertEquals(subscriber.getSessionId() + " >m/x", notifications.poll(10, TimeUnit.SECONDS));
        assertEquals("m/x", subscriptions.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void noHandlerAfterClose() throws Exception {
        final Registration registration =
            get(handlerSession.feature(TopicControl.class).addMissingTopicHandler("m", new AddingHandler()));
        get(registration.close());
        assertEquals("closed", notifications.poll(10, TimeUnit.SECONDS));

        get(subscriber.feature(Topics.class).subscribe(">m/x"));
        get(subscriber.feature(Topics.class).fetchRequest().fetch(">m/y"));
        assertNull(notifications.poll(200, TimeUnit.MILLISECONDS));
    }
}
