/*
 * Exercises the RemoteServers feature of a client session against a StandInServer that each test
 * starts on a free local port, with a non-reconnecting session opened without a principal. open()
 * and close() set up and tear down this per-test state. The helpers wrap the feature's
 * asynchronous calls: create() always passes the principal "admin" and the password "pw", and
 * names() blocks on the listing through get(). The tests cover round trips of a definition,
 * listing order, removal (including of an unknown name), connection checks with the CONNECTED,
 * FAILED and MISSING outcomes, and the rejection of duplicate names and bad URLs or options.
 */
package com.dortaria.diffusion.client.features.control;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static com.dortaria.diffusion.client.session.StandInFixture.failure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult;
import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult.ConnectionState;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer.ConnectionOption;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.standin.StandInServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Creating, listing, checking and removing remote server definitions against the stand-in server.
 */
@Timeout(60)
class RemoteServersTest {

    private StandInServer server;
    private int port;
    private Session session;
    private RemoteServers remoteServers;

    @BeforeEach
    void open() throws Exception {
        server = new StandInServer();
        // The port returned by start(0) is the one every URL in these tests is built from,
        // including the URL of the remote server that is checked as reachable.
        port = server.start(0);
        // Without reconnection, a lost connection ends the session, so the test sees it instead of
        // having it retried.
        session = Diffusion.sessions().noReconnection().open("ws://127.0.0.1:" + port);
        remoteServers = session.feature(RemoteServers.class);
    }

    @AfterEach
    void close() {
        session.close();
        server.close();
    }

    private CompletableFuture<RemoteServer> create(String name, String url, Map<ConnectionOption, String> options) {
        return remoteServers.createRemoteServer(name, url, "admin", Diffusion.credentials().password("pw"), options);
    }

    private List<String> names() throws Exception {
        // The names come back in the server's listing order, and the tests compare that order with
        // the order in which the definitions were created.
        return get(remoteServers.listRemoteServers()).stream().map(RemoteServer::getName).collect(Collectors.toList());
    }

    @Test
    void createAndListRemoteServers() throws Exception {
        final Map<ConnectionOption, String> options = new EnumMap<>(ConnectionOption.class);
        options.put(ConnectionOption.CONNECTION_TIMEOUT, "1000");
        // The remote definition points back at the same StandInServer, so it names an address that
        // really is listening.
        final RemoteServer created = get(create("r", "ws://127.0.0.1:" + port, options));
        assertEquals("r", created.getName());
        assertEquals("ws://127.0.0.1:" + port, created.getUrl());
        assertEquals("admin", created.getPrincipal());
        // The options are compared by map equality, so the single CONNECTION_TIMEOUT entry must
        // come back with the same value, "1000".
        assertEquals(options, created.getConnectionOptions());

        get(create("r2", "wss://localhost", Collections.emptyMap()));
        // The listing keeps creation order: "r" first and "r2" second.
        assertEquals(Arrays.asList("r", "r2"), names());
        assertEquals("wss://localhost", get(remoteServers.listRemoteServers()).get(1).getUrl());
    }

    @Test
    void removeRemoteServer() throws Exception {
        get(create("r1", "ws://127.0.0.1:" + port, Collections.emptyMap()));
        get(create("r2", "ws://127.0.0.1:" + port, Collections.emptyMap()));
        get(remoteServers.removeRemoteServer("r1"));
        assertEquals(Arrays.asList("r2"), names());
        get(remoteServers.removeRemoteServer("other"));
        assertEquals(Arrays.asList("r2"), names());
    }

    @Test
    void checkRemoteServer() throws Exception {
        get(create("up", "ws://127.0.0.1:" + port, Collections.emptyMap()));
        assertEquals(ConnectionState.CONNECTED, get(remoteServers.checkRemoteServer("up")).getConnectionState());
    }

    @Test
    void checkUnreachableOrMissingRemoteServer() throws Exception {
        final int closedPort;
        // Binding to port 0 on loopback reserves a free port, and the try block closes the socket
        // at once, which leaves a port number that nothing listens on for the "down" definition.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        get(create("down", "ws://127.0.0.1:" + closedPort, Collections.emptyMap()));
        final CheckRemoteServerResult down = get(remoteServers.checkRemoteServer("down"));
        assertEquals(ConnectionState.FAILED, down.getConnectionState());
        assertFalse(down.getFailureMessage().isEmpty());
        // Checking a name that was never defined gives the MISSING state rather than a failed
        // future.
        assertEquals(ConnectionState.MISSING, get(remoteServers.checkRemoteServer("nothing")).getConnectionState());
    }

    @Test
    void createRejected() throws Exception {
        get(create("r", "ws://127.0.0.1:" + port, Collections.emptyMap()));
        // A second create with an existing name fails. The failure's toString() is passed as the
        // assertion message, so an unexpected exception type shows up in the report.
        final Throwable exists = failure(create("r", "ws://127.0.0.1:" + port, Collections.emptyMap()));
        assertTrue(exists instanceof RemoteServers.RemoteServerExistsException, exists.toString());

        final Throwable invalid = failure(create(
            "bad",
            "tcp://127.0.0.1:" + port,
            Collections.singletonMap(ConnectionOption.RETRY_DELAY, "soon")));
        assertTrue(invalid instanceof RemoteServers.RemoteServerOptionsException, invalid.toString());
        // The two reports match the two problems in the request: the tcp URL and the non-numeric
        // RETRY_DELAY value "soon".
        assertEquals(2, ((RemoteServers.RemoteServerOptionsException) invalid).getErrorReports().size());
        // Neither rejected create leaves a definition behind, so only "r" is listed.
        assertEquals(Arrays.asList("r"), names());
    }
}
