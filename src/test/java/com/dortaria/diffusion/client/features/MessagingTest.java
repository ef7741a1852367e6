package com.dortaria.diffusion.client.features;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static com.dortaria.diffusion.client.session.StandInFixture.failure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.standin.StandInServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Request-response messaging to a path, to a session and to a session filter, against the stand-in
 * server.
 */
@Timeout(60)
class MessagingTest {

    private final List<Session> sessions = new ArrayList<>();
    private StandInServer server;
    private int port;

    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer();
        // The port start returns is the one open connects each session to.
        port = server.start(0);
    }

    @AfterEach
    void stopServer() {
        // Sessions are closed before the server they are connected to.
        sessions.forEach(Session::close);
        server.close();
    }

    private Session open(String colour) throws Exception {
        // The colour property set here is what the handler context and the filters below read.
        final Session session = Diffusion.sessions().noReconnection()
            .property("colour", colour)
            .open("ws://127.0.0.1:" + port);
        sessions.add(session);
        return session;
    }

    /** Answers "reject" with a rejection, anything else with its upper case. */
    private static final class UpperCaseHandler implements Messaging.RequestHandler<String, String> {
        /**
         * Released by onClose, so a test can wait for the handler to be closed after its
         * registration ends.
         */
        private final CountDownLatch closed = new CountDownLatch(1);
        /**
         * Volatile so the test thread reads the context stored by whichever thread ran onRequest.
         */
        private volatile RequestContext lastContext;

        @Override
        public void onRequest(String request, RequestContext context, Responder<String> responder) {
            lastContext = context;
            // The literal "reject" produces a rejection whose message the requester sees as the
            // exception message.
            if (request.equals("reject")) {
                responder.reject("handler says no");
            }
            else {
                responder.respond(request.toUpperCase());
            }
        }

        @Override
        public void onClose() {
            closed.countDown();
        }

        @Override
        public void onError(com.dortaria.diffusion.client.callbacks.ErrorReason errorReason) {
        }
    }

    /** Answers "reject" with a rejection, anything else with itself and a suffix. */
    private static final class SuffixStream extends Stream.Default implements Messaging.RequestStream<String, String> {
        private final String suffix;

        SuffixStream(String suffix) {
            this.suffix = suffix;
        }

        @Override
        public void onRequest(String path, String request, Responder<String> responder) {
            if (request.equals("reject")) {
                responder.reject("stream says no");
            }
            else {
                // The suffix lets the requester tell which stream answered.
                responder.respond(request + " " + suffix);
            }
        }
    }

    /** Records the responses and errors of a request to a filter. */
    private static final class Responses extends Messaging.FilteredRequestCallback.Default<String> {
        /**
         * Each entry maps the answering session to its response string or, on error, to the
         * Throwable.
         */
        private final Map<SessionId, Object> received = new ConcurrentHashMap<>();
        private final CountDownLatch done;

        Responses(int expected) {
            // Counted down once per response or error, so expected must equal the number of
            // sessions the filter matches.
            done = new CountDownLatch(expected);
        }

        @Override
        public void onResponse(SessionId sessionId, String response) {
            received.put(sessionId, response);
            done.countDown();
        }

        @Override
        public void onResponseError(SessionId sessionId, Throwable e) {
            received.put(sessionId, e);
            done.countDown();
        }

        Map<SessionId, Object> await() throws InterruptedException {
            // Fails the test if fewer than expected callbacks arrive within ten seconds.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return received;
        }
    }

    private static Messaging messaging(Session session) {
        return session.feature(Messaging.class);
    }

    @Test
    void requestToPath() throws Exception {
        final Session handling = open("blue");
        final Session requesting = open("red");
        final UpperCaseHandler handler = new UpperCaseHandler();
        get(messaging(handling).addRequestHandler("svc", String.class, String.class, handler, "colour"));

        // A request to path svc reaches the handler in the other session and the upper-cased
        // answer comes back.
        assertEquals("HELLO", get(messaging(requesting).sendRequest("svc", "hello", String.class, String.class)));
        assertEquals(requesting.getSessionId(), handler.lastContext.getSessionId());
        assertEquals("svc", handler.lastContext.getPath());
        // Only colour is reported because the handler was registered asking for that one property,
        // and the requester's value is red.
        assertEquals(Collections.singletonMap("colour", "red"), handler.lastContext.getSessionProperties());
    }

    @Test
    void removeRequestHandler() throws Exception {
        final Session handling = open("blue");
        final UpperCaseHandler handler = new UpperCaseHandler();
        final Registration registration =
            get(messaging(handling).addRequestHandler("svc", String.class, String.class, handler));

        get(registration.close());

        // Closing the registration calls onClose on the handler, after which a request to the same
        // path has no handler.
        assertTrue(handler.closed.await(10, TimeUnit.SECONDS));
        assertInstanceOf(
            UnhandledMessageException.class,
            failure(messaging(open("red")).sendRequest("svc", "hello", String.class, String.class)));
    }

    @Test
    void requestToSession() throws Exception {
        final Session receiving = open("blue");
        messaging(receiving).setRequestStream("p", String.class, String.class, new SuffixStream("blue"));

        // A request addressed by session id and path p goes to that session's stream, which
        // appends its suffix.
        assertEquals(
            "hi blue",
            get(messaging(open("red")).sendRequest(receiving.getSessionId(), "p", "hi", String.class, String.class)));
    }

    @Test
    void unhandledRequests() throws Exception {
        final Session requesting = open("red");
        final Session handling = open("blue");
        get(messaging(handling).addRequestHandler("svc", String.class, String.class, new UpperCaseHandler()));
        // The id is taken before closing so it can later name a session that no longer exists.
        final SessionId goneId = handling.getSessionId();
        handling.close();

        // No handler was ever added for path nobody.
        assertInstanceOf(
            UnhandledMessageException.class,
            failure(messaging(requesting).sendRequest("nobody", "hello", String.class, String.class)));
        // The only handler for svc went away with its closed session.
        assertInstanceOf(
            UnhandledMessageException.class,
            failure(messaging(requesting).sendRequest("svc", "hello", String.class, String.class)));
        // A live session with no stream on path p gives the same error as a missing handler.
        assertInstanceOf(
            UnhandledMessageException.class,
            failure(messaging(requesting).sendRequest(open("blue").getSessionId(), "p", "hi", String.class, String.class)));
        // Only the closed session's id yields NoSuchSessionException, distinguishing a gone
        // session from a live one with nothing to answer.
        assertInstanceOf(
            NoSuchSessionException.class,
            failure(messaging(requesting).sendRequest(goneId, "p", "hi", String.class, String.class)));
    }

    @Test
    void rejectedRequests() throws Exception {
        final Session receiving = open("blue");
        final Messaging requester = messaging(open("red"));
        get(messaging(receiving).addRequestHandler("svc", String.class, String.class, new UpperCaseHandler()));
        messaging(receiving).setRequestStream("p", String.class, String.class, new SuffixStream("blue"));

        final Throwable byHandler = failure(requester.sendRequest("svc", "reject", String.class, String.class));
        assertInstanceOf(RejectedRequestException.class, byHandler);
        // The text given to reject becomes the exception message, for a handler and for a stream
        // alike.
        assertEquals("handler says no", byHandler.getMessage());
        final Throwable byStream =
            failure(requester.sendRequest(receiving.getSessionId(), "p", "reject", String.class, String.class));
        assertInstanceOf(RejectedRequestException.class, byStream);
        assertEquals("stream says no", byStream.getMessage());
    }

    @Test
    void requestToFilter() throws Exception {
        final Session blue1 = open("blue");
        final Session blue2 = open("blue");
        final Session red = open("red");
        // Every session, the red requester included, gets a stream whose suffix names its own id.
        for (Session session : sessions) {
            messaging(session).setRequestStream(
                "p", String.class, String.class, new SuffixStream("of " + session.getSessionId()));
        }
        final Responses responses = new Responses(2);

        // The filter matches only the two blue sessions, and the returned future gives that count.
        assertEquals(
            2,
            get(messaging(red).sendRequestToFilter("colour is 'blue'", "p", "hi", String.class, String.class, responses)));
        final Map<SessionId, Object> received = responses.await();
        assertEquals(2, received.size());
        // Each response carries the answering session's id, showing that each blue session's own
        // stream replied.
        assertEquals("hi of " + blue1.getSessionId(), received.get(blue1.getSessionId()));
        assertEquals("hi of " + blue2.getSessionId(), received.get(blue2.getSessionId()));
    }

    @Test
    void requestToFilterErrors() throws Exception {
        final Session requesting = open("red");
        final Session streamless = open("blue");
        final Responses responses = new Responses(1);

        final Messaging messaging = messaging(requesting);

        // An incomplete filter expression fails the whole call with InvalidFilterException.
        assertInstanceOf(
            InvalidFilterException.class,
            failure(messaging.sendRequestToFilter("colour is", "p", "hi", String.class, String.class, responses)));
        // The count is 1 because the blue session matches the filter even though it has no stream
        // for p.
        assertEquals(
            1,
            get(messaging.sendRequestToFilter("colour is 'blue'", "p", "hi", String.class, String.class, responses)));
        // That missing stream is reported to the callback as an UnhandledMessageException for the
        // session, not as a failure of the call.
        assertInstanceOf(UnhandledMessageException.class, responses.await().get(streamless.getSessionId()));
    }
}
