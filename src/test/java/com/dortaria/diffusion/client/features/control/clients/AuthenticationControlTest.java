/*
 * Tests authentication handlers registered through AuthenticationControl by a session logged in as
 * "admin". The server's store knows only "admin" and "carol", both with the password "pw". Once
 * registered under the name "handler", the shared Handler is asked about each new session and
 * about a change of principal. Handler records every principal it is asked about and completes a
 * future when its registration ends, so the tests can check who was asked, in what order, and that
 * closing the registration stops the asking. The tests cover allowing with added properties and
 * roles, denying a principal the store would accept, and abstaining so that the store decides.
 */
package com.dortaria.diffusion.client.features.control.clients;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static com.dortaria.diffusion.client.session.StandInFixture.serverSide;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.Security;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.SessionSecurityException;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.standin.StandInServer;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Authentication handlers registered with the stand-in server, asked about new connections and
 * changes of principal before its own store.
 */
@Timeout(60)
class AuthenticationControlTest {

    private StandInServer server;
    private int port;
    private Session session;
    /**
     * JUnit creates a new test instance for each test method by default, so every test starts with
     * an empty asked queue and an incomplete closed future.
     */
    private final Handler handler = new Handler();

    /**
     * Allows "hal" with the password "open sesame" (giving a property and a role), denies "admin",
     * abstains on the rest.
     */
    private static final class Handler implements AuthenticationControl.ControlAuthenticator {
        /**
         * A LinkedBlockingQueue is thread-safe, so the test thread can read principals added from
         * whatever thread delivers the callbacks.
         */
        private final BlockingQueue<String> asked = new LinkedBlockingQueue<>();
        /**
         * closed completes normally on onClose() and exceptionally on onError(), so
         * get(handler.closed) waits for the registration to end and rethrows any reported error.
         */
        private final CompletableFuture<Void> closed = new CompletableFuture<>();

        @Override
        public void authenticate(
            String principal,
            Credentials credentials,
            Map<String, String> sessionProperties,
            Map<String, String> proposedProperties,
            Callback callback) {

            // The principal is recorded before any decision, so denied and abstained principals
            // appear in the queue too.
            asked.add(principal);
            // The credential bytes are decoded as UTF-8 to compare them with the password text.
            // "hal" with any other password falls through to abstain, not deny.
            if (principal.equals("hal") &&
                new String(credentials.toBytes(), StandardCharsets.UTF_8).equals("open sesame")) {
                final Map<String, String> properties = new HashMap<>();
                properties.put("checked", "yes");
                // All the roles travel in one property, in the string form from rolesToString,
                // which the test reads back with stringToRoles.
                properties.put(Session.ROLES, Diffusion.rolesToString(Collections.singleton("ops")));
                callback.allow(properties);
            }
            else if (principal.equals("admin")) {
                callback.deny();
            }
            else {
                callback.abstain();
            }
        }

        @Override
        public void onClose() {
            closed.complete(null);
        }

        @Override
        public void onError(ErrorReason errorReason) {
            closed.completeExceptionally(new IllegalStateException(errorReason.toString()));
        }
    }

    @BeforeEach
    void open() throws Exception {
        // "hal" is not in the store, so it can only get in through the handler's allow.
        server = new StandInServer().principal("admin", "pw").principal("carol", "pw");
        port = server.start(0);
        // This admin login happens before register(), so it never reaches the handler or its
        // queue.
        session = sessions().principal("admin").password("pw").open(url());
    }

    @AfterEach
    void close() {
        session.close();
        server.close();
    }

    private static SessionFactory sessions() {
        return Diffusion.sessions().noReconnection();
    }

    private String url() {
        return "ws://127.0.0.1:" + port;
    }

    private Registration register() throws Exception {
        return get(session.feature(AuthenticationControl.class).setAuthenticationHandler("handler", handler));
    }

    @Test
    void handlerAllowsWithPropertiesUntilClosed() throws Exception {
        final Registration registration = register();

        // Try-with-resources closes the hal session before the change of principal below.
        try (Session hal = sessions().principal("hal").password("open sesame").open(url())) {
            // serverSide() reads the properties the server holds for hal, which include the
            // "checked" entry the handler added.
            assertEquals("yes", serverSide(server, hal).getProperties().get("checked"));
            assertEquals(Collections.singleton("ops"),
                Diffusion.stringToRoles(serverSide(server, hal).getProperties().get(Session.ROLES)));
        }
        // A change of principal goes through the handler as well, which allows "hal", so the call
        // returns true and the session's principal becomes "hal".
        assertTrue(get(session.feature(Security.class)
            .changePrincipal("hal", Diffusion.credentials().password("open sesame"))));
        assertEquals("hal", session.getPrincipal());

        get(registration.close());
        get(handler.closed);
        // The queue is cleared so that the check below sees only calls made after the registration
        // closed.
        handler.asked.clear();
        // With the handler gone and "hal" absent from the store, the open is rejected. The
        // still-empty queue shows that the handler was not asked.
        assertThrows(SessionSecurityException.class,
            () -> sessions().principal("hal").password("open sesame").open(url()));
        assertTrue(handler.asked.isEmpty());
    }

    @Test
    void handlerDeniesBeforeTheStoreAndAbstainsToIt() throws Exception {
        register();
        // "admin" has valid store credentials yet is rejected, because the handler's deny is
        // consulted first.
        assertThrows(SessionSecurityException.class, () -> sessions().principal("admin").password("pw").open(url()));
        // The handler abstains on "carol", and the store accepts her password, so this open
        // succeeds.
        sessions().principal("carol").password("pw").open(url()).close();
        // poll() returns null on an empty queue, so a missing call would fail here. The order
        // shows the handler was asked about "admin" before "carol".
        assertEquals("admin", handler.asked.poll());
        assertEquals("carol", handler.asked.poll());
    }
}
