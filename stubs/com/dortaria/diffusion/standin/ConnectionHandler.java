// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: one accepted TCP connection: TLS detection, reading its HTTP requests and handing them to
// the WebSocket or HTTP polling transport.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves one TCP connection. A connection whose first byte starts a TLS handshake is wrapped in TLS
 * (if the server has a key store), so {@code ws/wss/xhr/xhrs} all use the same port. Then:
 * {@code GET} with {@code Upgrade: websocket} becomes a WebSocket session; {@code POST} with an
 * {@code m} header is HTTP polling, and the connection is kept for further requests.
 */
final class ConnectionHandler implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionHandler.class);

    private static final int TLS_HANDSHAKE_RECORD = 0x16;

    private final StandInServer server;
    private final Socket plainSocket;

    ConnectionHandler(StandInServer server, Socket socket) {
        this.server = server;
        this.plainSocket = socket;
    }

    @Override
    public void run() {
        Socket socket = plainSocket;
        try {
            socket.setTcpNoDelay(true);
            final InputStream raw = socket.getInputStream();
            final int first = raw.read();
            if (first < 0) {
                return;
            }
            final InputStream consumed = new ByteArrayInputStream(new byte[] { (byte) first });
            final InputStream in;
            final SSLContext sslContext = server.getSslContext();
            if (first == TLS_HANDSHAKE_RECORD && sslContext != null) {
                final SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(plainSocket, consumed, true);
                tls.setUseClientMode(false);
                tls.startHandshake();
                socket = tls;
                in = new BufferedInputStream(tls.getInputStream());
            }
            else {
                in = new BufferedInputStream(new SequenceInputStream(consumed, raw));
            }
            final OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            serve(socket, in, out);
        }
        catch (IOException e) {
            LOG.debug("Connection from {} ended: {}", plainSocket.getRemoteSocketAddress(), e.toString());
        }
        finally {
            IOUtils.closeQuietly(socket);
            server.forgetSocket(plainSocket);
        }
    }

    private void serve(Socket socket, InputStream in, OutputStream out) throws IOException {
        final PollingTransport polling = new PollingTransport(server, socket);
        try {
            serveRequests(socket, in, out, polling);
        }
        finally {
            polling.connectionEnded();
        }
    }

    private void serveRequests(Socket socket, InputStream in, OutputStream out, PollingTransport polling)
        throws IOException {

        while (true) {
            final HttpRequest request = HttpRequest.read(in);
            if (request == null) {
                return;
            }
            LOG.debug("{}", request);
            final String upgrade = request.header("Upgrade");
            if ("GET".equals(request.getMethod()) && upgrade != null && "websocket".equalsIgnoreCase(upgrade.trim())) {
                new WebSocketTransport(server, socket, in, out).run(request);
                return;
            }
            else if ("POST".equals(request.getMethod()) && request.header("m") != null) {
                if (!polling.handle(request, in, out)) {
                    return;
                }
            }
            else {
                HttpRequest.writeResponse(out, "404 Not Found", "Connection:close\r\n",
                    "Not a stand-in endpoint\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
        }
    }
}
