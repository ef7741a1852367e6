/*
 * Checks user pings in both directions. Each test starts a fresh StandInServer on a free port and
 * opens a client session on it. One test has the client ping the server; the other has the server
 * ping the client through PingsService. The server is closed after each test, and each session is
 * closed in a finally block.
 */
package com.dortaria.diffusion.client.features;

import static com.dortaria.diffusion.client.session.StandInFixture.serverSide;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.standin.PingsService;
import com.dortaria.diffusion.standin.StandInServer;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * User pings, both ways, against the stand-in server.
 */
@Timeout(60)
class PingsTest {

    private StandInServer server;
    private int port;

    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer();
        // Port 0 lets the server choose a free port; the port it returns is used to build each
        // session's WebSocket URL.
        port = server.start(0);
    }

    @AfterEach
    void stopServer() {
        server.close();
    }

    @Test
    void pingServer() throws Exception {
        final Session session = Diffusion.sessions().noReconnection().open("ws://127.0.0.1:" + port);
        try {
            final Pings.PingDetails details =
                session.feature(Pings.class).pingServer().get(10, TimeUnit.SECONDS);
            assertNotNull(details);
            // A loopback round trip can take under a millisecond, so the check only rules out a
            // negative time.
            assertTrue(details.getRoundTripTime() >= 0);
        }
        finally {
            session.close();
        }
    }

    @Test
    void serverPingsClient() throws Exception {
        final Session session = Diffusion.sessions().noReconnection().open("ws://127.0.0.1:" + port);
        try {
            // serverSide finds the server's own handle for this client session, and PingsService
            // pings that handle.
            final PingResponse response = server.feature(PingsService.class)
                .ping(serverSide(server, session))
                .get(10, TimeUnit.SECONDS);
            assertEquals(PingResponse.PING_RESPONSE, response);
        }
        finally {
            session.close();
        }
    }
}
