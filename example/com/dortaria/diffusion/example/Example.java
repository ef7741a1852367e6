/*
 * Runs a client session end to end: it opens a session, adds a JSON topic, adds a value stream on
 * the same path, subscribes, then sets the topic twice and waits for the stream to print both
 * values. A latch that the stream's onValue counts down connects the stream callbacks to the main
 * thread. The session is closed in a finally block once it has opened.
 */
package com.dortaria.diffusion.example;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.json.JSON;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Opens a session, adds a JSON topic, subscribes to it, sets two values and prints what the value
 * stream receives.
 * <p>
 * Arguments: the server URL (default {@code ws://127.0.0.1:8080}), the principal (default
 * {@code admin}) and its password (default {@code password}).
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // Missing arguments fall back to defaults by position; with one argument only the URL
        // comes from it, and the principal and password stay "admin" and "password".
        final String url = args.length > 0 ? args[0] : "ws://127.0.0.1:8080";
        final String principal = args.length > 1 ? args[1] : "admin";
        final String password = args.length > 2 ? args[2] : "password";
        final String path = "example/greeting";

        final Session session = Diffusion.sessions().principal(principal).password(password).open(url);
        try {
            // Each remote call blocks for at most 10 seconds via get; a timeout or failure throws,
            // and the finally block still closes the session.
            session.feature(TopicControl.class).addTopic(path, TopicType.JSON).get(10, TimeUnit.SECONDS);

            final Topics topics = session.feature(Topics.class);
            // The count of 2 matches the two set calls below, since onValue counts down once per
            // value it receives.
            final CountDownLatch received = new CountDownLatch(2);
            // The stream is added before subscribe so it is in place when the subscription
            // delivers values.
            topics.addStream(path, JSON.class, new Topics.ValueStream<JSON>() {
                @Override
                public void onValue(String topicPath, TopicSpecification specification, JSON oldValue, JSON newValue) {
                    System.out.println(topicPath + ": " + newValue.toJsonString());
                    received.countDown();
                }

                @Override
                public void onSubscription(String topicPath, TopicSpecification specification) {
                    System.out.println("Subscribed to " + topicPath);
                }

                @Override
                public void onUnsubscription(
                    String topicPath, TopicSpecification specification, Topics.UnsubscribeReason reason) {
                }

                @Override
                public void onClose() {
                }

                @Override
                public void onError(ErrorReason errorReason) {
                    // Also called with SESSION_CLOSED when the session closes
                }
            });
            topics.subscribe(path).get(10, TimeUnit.SECONDS);

            topics.set(path, JSON.class, Diffusion.dataTypes().json().fromJsonString("{\"hello\":\"world\"}"))
                .get(10, TimeUnit.SECONDS);
            topics.set(path, JSON.class, Diffusion.dataTypes().json().fromJsonString("{\"hello\":\"again\"}"))
                .get(10, TimeUnit.SECONDS);

            // await returns false if the count has not reached zero within 10 seconds; the example
            // then reports this rather than throwing.
            if (!received.await(10, TimeUnit.SECONDS)) {
                System.err.println("Not all values arrived");
            }
        }
        finally {
            // Runs even when a get call above throws, so the session opened above is released.
            session.close();
        }
    }
}
