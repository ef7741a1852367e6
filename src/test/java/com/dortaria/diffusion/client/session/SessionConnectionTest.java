package com.dortaria.diffusion.client.session;

import static com.dortaria.diffusion.client.session.StandInFixture.eventually;
import static com.dortaria.diffusion.client.session.StandInFixture.serverSide;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.standin.PingsService;
import com.dortaria.diffusion.standin.StandInServer;
import com.dortaria.diffusion.standin.StandInSession;

import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Opening, checking and closing sessions against the stand-in server, over each transport.
 */
@Timeout(60)
class SessionConnectionTest {

    /** A key store made once for the TLS tests. */
    @TempDir
    static Path keyStoreDirectory;
    private static Path keyStore;

    private StandInServer server;
    private int port;

    @BeforeAll
    static void createKeyStore() throws Exception {
        // Generating the key takes a keytool child process, so it runs once per class instead of
        // once per test.
        keyStore = StandInFixture.createKeyStore(keyStoreDirectory);
    }

    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer().principal("admin", "password");
        port = server.start(0);
    }

    @AfterEach
    void stopServer() {
        server.close();
    }

    /**
     * Without reconnection a failed or refused open ends the attempt.
     */
    private static SessionFactory admin() {
        return Diffusion.sessions().principal("admin").password("password").noReconnection();
    }

    /**
     * Closes in finally so that a failed check still releases the session, then checks the client
     * state after close and waits up to ten seconds for the server to drop its session.
     */
    private void checkOpenAndClose(Session session) throws InterruptedException {
        try {
            assertEquals(Session.State.CONNECTED_ACTIVE, session.getState());
            assertEquals("admin", session.getPrincipal());
            final StandInSession serverSession = serverSide(server, session);
            // serverSide looks the session up by its id string, so null means the server does not
            // know that id.
            assertNotNull(serverSession, "server knows the session id " + session.getSessionId());
            assertEquals("admin", serverSession.getProperties().get(Session.PRINCIPAL));
        }
        finally {
            session.close();
        }
        assertEquals(Session.State.CLOSED_BY_CLIENT, session.getState());
        assertTrue(eventually(() -> server.getSessions().isEmpty()), "server ends the session");
    }

    @Test
    void openOverWebSocket() throws Exception {
        checkOpenAndClose(admin().open("ws://127.0.0.1:" + port));
    }

    @Test
    void openOverWebSocketAsync() throws Exception {
        // The future is waited on for at most ten seconds so that a hung open fails the test
        // instead of blocking it.
        checkOpenAndClose(admin().openAsync("ws://127.0.0.1:" + port).get(10, TimeUnit.SECONDS));
    }

    @Test
    void openOverPolling() throws Exception {
        checkOpenAndClose(admin().open("xhr://127.0.0.1:" + port));
    }

    @Test
    void openFromHostAndPort() throws Exception {
        // Builds the address from host, port and transport settings instead of a URL; with
        // secureTransport(false) and only HTTP_POLLING allowed, the session must use plain
        // polling.
        final Session session = admin().serverHost("127.0.0.1").serverPort(port).secureTransport(false)
            .transports(SessionAttributes.Transport.HTTP_POLLING).open();
        // The server reports the HTTP_POLLING transport under the name HTTP_LONG_POLL, which
        // confirms the chosen transport.
        assertEquals("HTTP_LONG_POLL", serverSide(server, session).getProperties().get(Session.TRANSPORT));
        checkOpenAndClose(session);
    }

    @Test
    void openOverSecureWebSocket() throws Exception {
        // The server gets the key before the session opens, and the client trusts that self-signed
        // key through trusting.
        server.keyStore(keyStore, StandInFixture.KEY_STORE_PASSWORD.toCharArray());
        checkOpenAndClose(admin().sslContext(StandInFixture.trusting(keyStore)).open("wss://127.0.0.1:" + port));
    }

    @Test
    void openOverSecurePolling() throws Exception {
        server.keyStore(keyStore, StandInFixture.KEY_STORE_PASSWORD.toCharArray());
        checkOpenAndClose(admin().sslContext(StandInFixture.trusting(keyStore)).open("xhrs://127.0.0.1:" + port));
    }

    @Test
    void openAnonymous() throws Exception {
        final Session session = Diffusion.sessions().noReconnection().open("ws://127.0.0.1:" + port);
        try {
            assertEquals(Session.State.CONNECTED_ACTIVE, session.getState());
            // On the server an anonymous session has the empty string as its principal.
            assertEquals("", serverSide(server, session).getPrincipal());
        }
        finally {
            session.close();
        }
    }

    @Test
    void wrongPasswordIsRefused() {
        // A synchronous open with wrong credentials throws SessionSecurityException directly, and
        // no session is left on the server.
        assertThrows(
            SessionSecurityException.class,
            () -> Diffusion.sessions().principal("admin").password("wrong").noReconnection()
                .open("ws://127.0.0.1:" + port));
        assertTrue(server.getSessions().isEmpty());
    }

    @Test
    void wrongPasswordIsRefusedAsync() {
        // An asynchronous open with wrong credentials fails its future, so get wraps the
        // SessionSecurityException in an ExecutionException.
        final ExecutionException e = assertThrows(
            ExecutionException.class,
            () -> Diffusion.sessions().principal("admin").password("wrong").noReconnection()
                .openAsync("xhr://127.0.0.1:" + port).get(10, TimeUnit.SECONDS));
        assertTrue(e.getCause() instanceof SessionSecurityException, e.getCause().toString());
    }

    @Test
    void systemPingsKeepTheSessionOpen() throws Exception {
        // With a 200 ms period, three answered pings take about 600 ms, well inside the ten-second
        // wait of eventually.
        server.systemPingPeriod(200);
        final Session session = admin().open("ws://127.0.0.1:" + port);
        try {
            final StandInSession serverSession = serverSide(server, session);
            final PingsService pings = server.feature(PingsService.class);
            assertTrue(eventually(() -> pings.getSystemPingsAnswered(serverSession) >= 3));
            assertEquals(Session.State.CONNECTED_ACTIVE, session.getState());
        }
        finally {
            session.close();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "ws", "xhr" })
    void serverAbortClosesTheSession(String scheme) throws Exception {
        final Session session = admin().open(scheme + "://127.0.0.1:" + port);
        serverSide(server, session).abort();
        // Waiting for any closed state first and then checking the exact one makes a failure
        // report the state actually reached.
        assertTrue(eventually(() -> session.getState().isClosed()), "state " + session.getState());
        assertEquals(Session.State.CLOSED_BY_SERVER, session.getState());
    }
}
