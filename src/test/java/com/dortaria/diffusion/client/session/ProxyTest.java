package com.dortaria.diffusion.client.session;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.proxy.ProxyAuthenticationException;
import com.dortaria.diffusion.standin.StandInServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opening sessions to the stand-in server through an HTTP proxy with basic authentication
 * (Debian's tinyproxy, run in the foreground as a child process).
 */
@Timeout(60)
class ProxyTest {

    private StandInServer server;
    private int port;
    private Process proxy;
    private int proxyPort;

    @BeforeEach
    void start(@TempDir Path directory) throws Exception {
        final File tinyproxy = new File("/usr/bin/tinyproxy");
        // When the executable is absent the assumption skips the test instead of failing it.
        Assumptions.assumeTrue(tinyproxy.canExecute(), "tinyproxy is not installed");
        server = new StandInServer().principal("admin", "password");
        // Port 0 lets the server pick any free port; start returns the port actually bound, which
        // the proxy configuration and the session URLs both need.
        port = server.start(0);
        // Binding a socket to port 0 asks the system for a free loopback port, and closing it at
        // once releases that port so the proxy can bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxyPort = socket.getLocalPort();
        }
        final Path config = directory.resolve("tinyproxy.conf");
        // The proxy listens and accepts clients only on loopback, requires basic credentials
        // user/password, and allows CONNECT only to the server's port; the final empty string adds
        // a trailing newline.
        Files.write(config, String.join("\n",
            "Port " + proxyPort,
            "Listen 127.0.0.1",
            "Timeout 30",
            "MaxClients 10",
            "Allow 127.0.0.1",
            "BasicAuth user password",
            "ConnectPort " + port,
            "").getBytes(UTF_8));
        // The -d flag keeps the proxy in the foreground so this Process is the proxy itself and
        // destroy stops it; output goes to a log file, so the child never blocks on an unread
        // pipe.
        proxy = new ProcessBuilder(tinyproxy.getPath(), "-d", "-c", config.toString())
            .redirectErrorStream(true)
            .redirectOutput(directory.resolve("tinyproxy.log").toFile())
            .start();
        // start returns before the proxy has bound its port, so connecting is retried until it
        // succeeds or ten seconds pass, which keeps the tests from racing the proxy's startup.
        assertTrue(StandInFixture.eventually(this::proxyListens), "tinyproxy listens");
    }

    private boolean proxyListens() {
        try (Socket socket = new Socket()) {
            // Any IOException, refused or timed out after 1000 ms, counts as not listening yet.
            socket.connect(new InetSocketAddress("127.0.0.1", proxyPort), 1000);
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    @AfterEach
    void stop() throws InterruptedException {
        // The fields stay null when the assumption skipped the test before they were set.
        if (proxy != null) {
            proxy.destroy();
            // The wait is bounded so teardown cannot hang on a process that does not exit.
            proxy.waitFor(10, TimeUnit.SECONDS);
        }
        if (server != null) {
            server.close();
        }
    }

    /**
     * The server credentials are fixed, and only the proxy password varies; noReconnection means
     * no reconnection is attempted after a failure.
     */
    private SessionFactory throughProxy(String proxyPassword) {
        return Diffusion.sessions().principal("admin").password("password").noReconnection()
            .httpProxy("127.0.0.1", proxyPort, Diffusion.proxyAuthentication().basic("user", proxyPassword));
    }

    @Test
    void openThroughProxy() throws Exception {
        // The URL names the server directly; the factory's proxy setting is what routes the
        // connection through the proxy.
        final Session session = throughProxy("password").open("ws://127.0.0.1:" + port);
        try {
            assertEquals(Session.State.CONNECTED_ACTIVE, session.getState());
            // The principal on the server's side shows that server authentication went through the
            // proxy as well.
            assertEquals("admin", StandInFixture.serverSide(server, session).getPrincipal());
        }
        finally {
            session.close();
        }
    }

    @Test
    void wrongProxyPasswordFails() {
        // A proxy refusal surfaces as a transient establishment failure whose cause is
        // ProxyAuthenticationException.
        final SessionEstablishmentException e = assertThrows(
            SessionEstablishmentTransientException.class,
            () -> throughProxy("wrong").open("ws://127.0.0.1:" + port));
        assertTrue(e.getCause() instanceof ProxyAuthenticationException, e.getCause().toString());
        // The proxy refuses before forwarding anything, so the server never creates a session.
        assertTrue(server.getSessions().isEmpty());
    }
}
