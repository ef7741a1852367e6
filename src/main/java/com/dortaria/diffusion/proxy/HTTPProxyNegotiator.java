/*
 * Opens a TCP connection to an HTTP proxy and sends a CONNECT request asking it to tunnel to a
 * target host. Once the proxy replies 200, the caller gets that socket's channel. A 401 or 407
 * reply is handed to the challenge handler, and the headers it returns are added to a repeated
 * CONNECT. The retry goes on the same socket, after skipping the reply body, when the proxy keeps
 * it alive, and on a freshly opened socket otherwise. A depth counter starts at 1 and is checked
 * against the handler's maximum conversations, which bounds the rounds. Any failure closes the
 * socket being used.
 */
package com.dortaria.diffusion.proxy;

import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ProxyConnector;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Implementation of {@link ProxyConnector} that supports HTTP proxy tunneling.
 */
@Immutable
public final class HTTPProxyNegotiator implements ProxyConnector {

    private static final Logger LOG = I18nLogger.getLogger(HTTPProxyNegotiator.class);
    /**
     * Only status 200 over HTTP/1.0 or 1.1 counts as an open tunnel, so other 2xx codes fall
     * through to the failure branches.
     */
    private static final Pattern PROXY_OK_RESPONSE =
        Pattern.compile("^HTTP/1.1 200|^HTTP/1.0 200");
    /**
     * Both 401 and 407 are treated as challenges the handler can answer.
     */
    private static final Pattern PROXY_AUTH_RESPONSE =
        Pattern.compile("^HTTP/1.1 40(1|7)|^HTTP/1.0 40(1|7)");

    private final String proxyHost;
    private final int proxyPort;
    private final HTTPProxyAuthentication.ChallengeHandler challengeHandler;
    private final int socketTimeout;
    private final int sendBufferSize;
    private final int receiveBufferSize;
    private final SocketChannelFactory factory;

    /**
     * Constructor.
     *
     * @param host the ProxyHost
     * @param port the ProxyPort
     * @param handler the {@link HTTPProxyAuthentication.ChallengeHandler} to use
     * to deal with proxy challenges
     * @param soTimeout socket timeout
     * @param outBufferSize the size of the send buffer to use on the socket
     * @param inBufferSize the size of the receive buffer to use on the socket
     */
    public HTTPProxyNegotiator(
        String host,
        int port,
        HTTPProxyAuthentication.ChallengeHandler handler,
        int soTimeout,
        int outBufferSize,
        int inBufferSize) {
        // Production channels come from SocketChannel.open, while the package-private constructor
        // lets a different factory be supplied.
        this(
            host,
            port,
            handler,
            soTimeout,
            outBufferSize,
            inBufferSize,
            SocketChannel::open);
    }

    /**
     * Constructor for testing.
     *
     * @param host the ProxyHost
     * @param port the ProxyPort
     * @param handler the {@link HTTPProxyAuthentication.ChallengeHandler} to use
     * to deal with proxy challenges
     * @param soTimeout socket timeout
     * @param outBufferSize the size of the send buffer to use on the socket
     * @param inBufferSize the size of the receive buffer to use on the socket
     * @param sf Socket factory
     */
    HTTPProxyNegotiator(
        String host,
        int port,
        HTTPProxyAuthentication.ChallengeHandler handler,
        int soTimeout,
        int outBufferSize,
        int inBufferSize,
        SocketChannelFactory sf) {
        proxyHost = host;
        proxyPort = port;
        challengeHandler = handler;
        socketTimeout = soTimeout;
        sendBufferSize = outBufferSize;
        receiveBufferSize = inBufferSize;
        factory = sf;
    }

    /**
     * Create a connection to the proxy server and set options.
     */
    private Socket connectToProxy() throws IOException {
        InetSocketAddress endpoint = new InetSocketAddress(proxyHost, proxyPort);
        // The factory is called once per proxy connection, including each reconnect made by
        // reconnectIfClosed.
        final SocketChannel socketChannel = factory.openSocketChannel();

        try {
            final Socket socket = socketChannel.socket();
            socket.setSoTimeout(socketTimeout);
            socket.setSendBufferSize(sendBufferSize);
            socket.setReceiveBufferSize(receiveBufferSize);
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            // The same timeout bounds the connect and every later blocking read in getResponse and
            // skipContentBytes. A silent proxy therefore fails with an IOException instead of
            // hanging.
            socket.connect(endpoint, socketTimeout);
            return socket;
        }
        catch (IOException | RuntimeException e) {
            // The channel never reaches the caller on failure, so it has to be closed here.
            IOUtils.closeQuietly(socketChannel);
            throw e;
        }
    }

    @Override
    public SocketChannel sendConnectRequest(String host, int port)
        throws ConnectionException {
        try {
            // The first attempt carries no extra headers and starts at depth 1.
            return sendConnectRequest(host, port, null, 1, connectToProxy());
        }
        catch (ProxyAuthenticationException e) {
            // This is already a ConnectionException, so it is logged and rethrown without being
            // wrapped.
            LOG.warn("PROXY_UNABLE_TO_ESTABLISH_TUNNEL", proxyHost, proxyPort, e);
            throw e;
        }
        catch (IOException e) {
            LOG.warn("PROXY_UNABLE_TO_ESTABLISH_TUNNEL", proxyHost, proxyPort, e);
            throw new ConnectionException("Unable to establish tunnel through proxy", e);
        }
    }

    private SocketChannel sendConnectRequest(
        String host,
        int port,
        Map<String, String> headers,
        int depth,
        Socket socket)
        throws IOException {

        // Each line ends in CRLF, and the final blank line appended below ends the header block.
        final StringBuilder b = new StringBuilder();
        final String initialHeaders =
            "CONNECT " + host + ":" + port + " HTTP/1.1\r\n"
                + "User-Agent: Diffusion\r\n"
                + "Host: " + host + ":" + port + "\r\n"
                + "Content-Length: 0\r\n"
                + "Proxy-Connection: Keep-Alive\r\n"
                + "Pragma: no-cache\r\n";
        b.append(initialHeaders);
        // Null on the first attempt. Later attempts carry the handler's answer, such as a
        // Proxy-Authorization entry.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                b.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
            }
        }
        b.append("\r\n");
        final String msg = b.toString();

        try {
            final OutputStream out = socket.getOutputStream();
            // ISO-8859-1 writes each char as a single byte.
            out.write(msg.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();

            final HTTPHeaders hdrs = getResponse(socket);
            // Only the status line decides the outcome.
            final Matcher okMatcher = PROXY_OK_RESPONSE.matcher(hdrs.getFirstLine());

            if (okMatcher.find()) {
                return socket.getChannel();
            }
            else if (depth >= challengeHandler.getMaximumConversations()) {
                throw new ProxyAuthenticationException("Unable to authenticate with proxy.");
            }
            else if (PROXY_AUTH_RESPONSE.matcher(hdrs.getFirstLine()).find()) {
                // We need full response headers for the challenge handler
                final Map<String, String> challengeHeaders = new HashMap<>(hdrs.getNumberOfHeaders());
                // The headers are copied into a plain map. If a name appears more than once, the
                // last one visited overwrites the earlier ones.
                hdrs.forEach(challengeHeaders::put);
                final Map<String, String> challenge =
                    challengeHandler.getResponse(challengeHeaders);

                // The challenge headers also decide whether the socket can be reused for the next
                // round.
                return sendConnectRequest(host, port, challenge, depth + 1, reconnectIfClosed(socket, challengeHeaders));
            }
            else {
                // Any other status, such as 403 or 502, ends the negotiation.
                LOG.warn("PROXY_UNABLE_TO_ESTABLISH_TUNNEL", proxyHost, proxyPort);
                throw new ProxyAuthenticationException("Proxy Authentication required and not found.");
            }
        }
        catch (IOException | RuntimeException e) {
            // Failures from nested attempts also pass through here, so whichever socket is current
            // gets closed before the exception propagates.
            IOUtils.closeQuietly(socket);
            throw e;
        }
    }

    private Socket reconnectIfClosed(Socket socket, Map<String, String> headers) throws IOException {
        // The map lookup is exact, so only a key spelled "Connection" is seen.
        final String connectHeader = headers.get("Connection");

        // The socket is kept only when there is no Connection header or it is exactly
        // "Keep-Alive". A value such as "close" leads to a new connection.
        if (socket.isConnected()
            &&
            (
                connectHeader == null ||
                "Keep-Alive".equals(connectHeader)
            )
            ) {
            // The challenge body must be drained so the next read starts at the proxy's reply to
            // the new CONNECT.
            skipContentBytes(socket, headers);
            return socket;
        }
        else {
            // The old socket is closed before a new one is opened, and connectToProxy applies the
            // same socket options to the new one.
            socket.close();
            return connectToProxy();
        }
    }

    private static void skipContentBytes(
        Socket socket,
        Map<String, String> headers)
        throws ProxyAuthenticationException {

        String contentLength;

        // Without a Content-Length header, nothing is skipped.
        if ((contentLength = headers.get("Content-Length")) != null) {
            try {
                final InputStream inputStream = socket.getInputStream();
                // A non-numeric value, or one beyond int range, throws NumberFormatException and
                // is converted below.
                long toSkipBytes = Integer.parseInt(contentLength);
                do {
                    long skipped = inputStream.skip(toSkipBytes);
                    // skip may return 0 before end of stream, so a single read tells EOF apart
                    // from no progress. With Content-Length 5, skip returns 3 leaving 2, then
                    // returns 0, one byte is read leaving 1, and a final skip(1) leaves 0. With a
                    // length of 0, skip(0) returns 0 and the loop ends without a read.
                    if (skipped == 0 && toSkipBytes > 0) {
                        if (inputStream.read() < 0) {
                            throw new IOException("Unexpected EOF from Proxy");
                        }
                        skipped = 1;
                    }
                    toSkipBytes -= skipped;
                }
                while (toSkipBytes > 0);
            }
            catch (IOException | NumberFormatException e) {
                // I/O and parse errors both end up as this exception, and the cause is not
                // attached.
                throw new ProxyAuthenticationException("Error while skipping html content from proxy response.");
            }
        }
    }

    /**
     * Reads the proxy response up to and including the blank line ending the
     * headers.
     */
    private static HTTPHeaders getResponse(final Socket socket)
        throws IOException {
        final InputStream in = socket.getInputStream();

        final IBytesOutputStream ibos =
                IBytesOutputStreamImpl.forThread();
        // Counts consecutive LFs while ignoring CR between them, so "\r\n\r\n" or "\n\n" ends the
        // loop. Any other byte resets the count to 0.
        int newLine = 0;

        while (newLine < 2) {
            // Reading one byte at a time consumes nothing past the blank line. Any body is left on
            // the stream for skipContentBytes, and tunnelled data is left for the caller.
            final int i = in.read();

            if (i < 0) {
                throw new IOException("Unexpected EOF from Proxy");
            }
            ibos.write(i);

            if (i == '\n') {
                newLine++;
            }
            else if (i != '\r') {
                newLine = 0;
            }
        }

        // The buffer is sized to exactly the bytes read and flipped so parsing starts at position
        // 0.
        final ByteBuffer bb =
                ByteBuffer.allocate(ibos.length());
        ibos.copyTo(bb);
        bb.flip();
        return HTTPHeaders.parseBuffer(bb);
    }

    /**
     * Opens a SocketChannel.
     */
    interface SocketChannelFactory {

        SocketChannel openSocketChannel() throws IOException;
    }
}
