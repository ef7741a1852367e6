/*
 * Checks what a TopicNotificationListener is told as topics are added, removed, selected and
 * deselected. A session adds topics through TopicControl, registers a Recorder with
 * TopicNotifications, and then selects and deselects paths through the returned registration. The
 * Recorder flattens each callback into a string on a queue, and the test reads them back one at a
 * time to check both their content and their order.
 */
package com.dortaria.diffusion.client.features.control.topics;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.topics.TopicNotifications.NotificationRegistration;
import com.dortaria.diffusion.client.features.control.topics.TopicNotifications.TopicNotificationListener;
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
 * Topic notifications against the stand-in server.
 */
@Timeout(60)
class TopicNotificationsTest {

    private StandInServer server;
    private Session session;

    @BeforeEach
    void open() throws Exception {
        server = new StandInServer();
        // start(0) returns the port that the session connects to, so the server must be started
        // before the session is opened.
        session = Diffusion.sessions().noReconnection().open("ws://127.0.0.1:" + server.start(0));
    }

    @AfterEach
    void close() {
        session.close();
        server.close();
    }

    /** Records what a listener is told, as strings. */
    private static final class Recorder implements TopicNotificationListener {
        /**
         * Callbacks and the test thread share this queue, and LinkedBlockingQueue lets the test
         * block until an event arrives.
         */
        private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void onTopicNotification(String topicPath, TopicSpecification specification, NotificationType type) {
            // Full notifications include the topic's type, for example "a STRING SELECTED".
            events.add(topicPath + " " + specification.getType() + " " + type);
        }

        @Override
        public void onDescendantNotification(String topicPath, NotificationType type) {
            // Descendant notifications carry no specification, so only the path and the
            // notification type are recorded, as in "descendant a/b SELECTED".
            events.add("descendant " + topicPath + " " + type);
        }

        @Override
        public void onClose() {
            events.add("closed");
        }

        @Override
        public void onError(ErrorReason errorReason) {
            events.add("error " + errorReason);
        }

        String next() throws InterruptedException {
            final String event = events.poll(10, TimeUnit.SECONDS);
            // Returning "nothing" after a 10 second wait, rather than null, makes a missing event
            // fail the assertEquals with a readable value.
            return event == null ? "nothing" : event;
        }
    }

    @Test
    void notifications() throws Exception {
        final TopicControl topicControl = session.feature(TopicControl.class);
        get(topicControl.addTopic("a", TopicType.STRING));
        get(topicControl.addTopic("a/b", TopicType.JSON));
        final Recorder recorder = new Recorder();
        final NotificationRegistration registration =
            get(session.feature(TopicNotifications.class).addListener(recorder));

        get(registration.select(">a"));
        // Selecting ">a" gives a full notification for "a" itself and only a descendant
        // notification for "a/b" beneath it.
        assertEquals("a STRING SELECTED", recorder.next());
        assertEquals("descendant a/b SELECTED", recorder.next());

        get(topicControl.addTopic("a/c", TopicType.STRING));
        // "a/c" is added under a selected path but is not selected itself, so it arrives as a
        // descendant ADDED notification.
        assertEquals("descendant a/c ADDED", recorder.next());
        get(topicControl.addTopic("x", TopicType.STRING));
        get(topicControl.removeTopics(">a"));
        // The topic "x" lies outside every selection and produces no event, so the next event is
        // the removal of "a".
        assertEquals("a STRING REMOVED", recorder.next());

        get(registration.deselect(">a"));
        // Deselecting ">a" after "a" has been removed still reports its remaining descendants a/b
        // and a/c.
        assertEquals("descendant a/b DESELECTED", recorder.next());
        assertEquals("descendant a/c DESELECTED", recorder.next());

        get(registration.select("?a//"));
        // "?a//" selects a and everything below it, so a/b and a/c now arrive as full
        // notifications with their types.
        assertEquals("a/b JSON SELECTED", recorder.next());
        assertEquals("a/c STRING SELECTED", recorder.next());

        get(registration.close());
        // Closing the registration ends the listener with onClose, recorded as "closed".
        assertEquals("closed", recorder.next());
    }
}
