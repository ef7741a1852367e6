/*
 * Builds the HTTP POST request a Java client sends to start or resume a session, and reads the
 * server's reply. The two overridden send methods pick a formatter for the request kind, and
 * sendRequest writes the request line and common headers around that formatter's headers. It then
 * copies the whole request into one heap buffer and writes it to the sink with the server's write
 * timeout. processResponse consumes the HTTP headers from the channel and then deserialises the
 * connection response with a shared deserialiser. The formatters and deserialiser are stateless
 * static instances shared by every handshake.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.OutboundHandshakeFactory;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.AbstractHTTPOutboundHandshake;
import com.dortaria.diffusion.comms.connection.request.ConnectOrReconnectRequest;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.Protocol4CredentialsTunnel;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponseDeserialiser;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.URIEncoder;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The client outbound handshake to the server over HTTP.
 *
 */
public final class PollingClientOutboundHandshake extends AbstractHTTPOutboundHandshake {
    /**
     * These byte arrays are encoded once as ASCII and reused for every request.
     */
    private static final byte[] ACCEPT_ENCODING_CRLF_BYTES = CharsetUtils.stringToASCII("Accept-Encoding: deflate\r\n");
    static final byte[] POST_BYTES = CharsetUtils.stringToASCII("POST ");
    static final byte COLON = ':';

    /**
     * An {@link OutboundHandshakeFactory} for creating {@link PollingClientOutboundHandshake}s.
     */
    public static final OutboundHandshakeFactory FACTORY =
        (serverDetails, maximumMessageSize, backgroundThreadPool) ->
            new PollingClientOutboundHandshake(serverDetails, backgroundThreadPool);

    /**
     * Connection request formatter.
     */
    private static final RequestFormatter<ConnectionRequest> CONNECTION_FORMATTER = new ConnectionFormatter();

    /**
     * Reconnection request formatter.
     */
    private static final RequestFormatter<ReconnectionRequest> RECONNECTION_FORMATTER = new ReconnectionFormatter();

    /**
     * Response deserialiser.
     */
    private static final ByteBufferDeserialiser RESPONSE_DESERIALISER = new ConnectionResponseDeserialiser();

    /**
     * Constructor.
     *
     * @param serverDetails {@link ServerDetails}
     * @param backgroundThreadPool Thread pool for background tasks
     */
    public PollingClientOutboundHandshake(
        ServerDetails serverDetails,
        ScheduledExecutorService backgroundThreadPool) {
        // All request encoding and response reading below uses the server details and thread pool
        // passed to the superclass.
        super(serverDetails, backgroundThreadPool);
    }

    @Override
    protected void sendConnectRequest(ByteSink channel, ConnectionRequest request) throws IOException {
        // This is checked only with assertions enabled. Besides the two Java client types, any
        // remote server connection type is allowed.
        assert request.getConnectionType() == InternalConnectionType.WEBSOCKET_JAVA_CLIENT
            || request.getConnectionType() == InternalConnectionType.HTTP_JAVA_CLIENT
            || request.getConnectionType().isRemoteServer() : "Must be a Java client";
        sendRequest(channel, CONNECTION_FORMATTER, request);
    }

    @Override
    protected void sendReconnectRequest(ByteSink channel, ReconnectionRequest request) throws IOException {
        assert request.getConnectionType() == InternalConnectionType.WEBSOCKET_JAVA_CLIENT
            || request.getConnectionType() == InternalConnectionType.HTTP_JAVA_CLIENT
            || request.getConnectionType().isRemoteServer() : "Must be a Java client";
        sendRequest(channel, RECONNECTION_FORMATTER, request);
    }

    /**
     * Encode and send a request.
     *
     * @param channel The channel to use
     * @param requestFormatter Request formatter
     * @param request The request
     * @throws IOException If there is an IO problem
     */
    private <T extends ConnectOrReconnectRequest> void sendRequest(
        ByteSink channel,
        RequestFormatter<T> requestFormatter,
        T request) throws IOException {
        // All request bytes are gathered in this stream first, so the sink receives the request in
        // a single write.
        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
        final ServerDetails serverDetails = getServerDetails();
        encodeRequestLine(out, serverDetails.getPath());
        encodeHost(out, serverDetails);
        // The header order is request line, host, method, type, accept-encoding, the formatter's
        // headers, then the connection header.
        encodeHeader(out, HTTPConstants.METHOD_HEADER_BYTES, "0");
        // WebSocket connection types are sent as their HTTP equivalents, because this handshake
        // always speaks HTTP.
        encodeHeader(out, HTTPConstants.TYPE_HEADER_BYTES, downgradeProtocol(request.getConnectionType()).getHeaderValue());
        out.write(ACCEPT_ENCODING_CRLF_BYTES);
        requestFormatter.addToHeaders(out, request);
        encodeHeader(out, HTTPConstants.CONNECTION_BYTES, "keep-alive");
        // The extra CRLF ends the header section. Nothing follows it, so the request has no body.
        out.write(HTTPConstants.CRLF);
        // The buffer is sized exactly to the encoded length. After the copy, flip sets the
        // position to 0 and the limit to that length so the write sends exactly those bytes.
        final ByteBuffer bb = ByteBuffer.allocate(out.length());
        out.copyTo(bb);
        bb.flip();
        channel.write(bb, getServerDetails().getWriteTimeout());
    }

    /**
     * Maps a connection type to what it should be "downgraded" to when using the HTTP protocol.
     *
     * @param original the original connection type
     * @return the downgraded connection type
     */
    private static InternalConnectionType downgradeProtocol(InternalConnectionType original) {
        // For example, WEBSOCKET_FANOUT_CLIENT becomes HTTP_FANOUT_CLIENT, while HTTP_JAVA_CLIENT,
        // or any other type not listed, is returned unchanged.
        switch (original) {
            case WEBSOCKET_JAVA_CLIENT:
                return InternalConnectionType.HTTP_JAVA_CLIENT;
            case WEBSOCKET_FANOUT_CLIENT:
                return InternalConnectionType.HTTP_FANOUT_CLIENT;
            case WEBSOCKET_SERVER_CLIENT:
                return InternalConnectionType.HTTP_SERVER_CLIENT;
            default:
                return original;
        }
    }

    @Override
    protected ConnectionResponse processResponse(
        NetworkChannel channel,
        ConnectOrReconnectRequest request,
        ByteBuffer initialBuffer) throws IOException {
        // The headers must be consumed first, so the response deserialiser starts at the body in
        // the shared initial buffer.
        readHttpHeaders(channel, initialBuffer);
        return readConnectionResponse(channel, initialBuffer, RESPONSE_DESERIALISER);
    }

    /**
     * Add headers from connection request.
     */
    private static final class ConnectionFormatter implements RequestFormatter<ConnectionRequest> {

        @Override
        public void addToHeaders(OutputStream out, ConnectionRequest request) throws IOException {
            // Version and capabilities are written as single byte values. This formatter and the
            // reconnection one both start with them.
            encodeHeader(
                out,
                HTTPConstants.VERSION_HEADER_BYTES,
                request.getProtocolVersion().asByte());
            encodeHeader(
                out,
                HTTPConstants.CAPABILITIES_HEADER_BYTES,
                request.getCapabilities().asByte());
            // The principal is percent-encoded, as are the session properties and server UUID
            // below, which keeps arbitrary text inside a header value.
            percentEncodeHeader(
                out,
                HTTPConstants.PRINCIPAL_HEADER_BYTES,
                request.getPrincipal());
            // A password header is added only for credentials whose type is not NONE. The
            // credentials are encoded as a string by the protocol 4 tunnel.
            if (request.getCredentials().getType() != Credentials.Type.NONE) {
                encodeHeader(
                    out,
                    HTTPConstants.PASSWORD_HEADER_BYTES,
                    Protocol4CredentialsTunnel.INSTANCE.encodeAsString(request.getCredentials()));
            }
            final Map<String, String> sessionProperties = request.getProposedSessionProperties();
            // An empty property map adds no header at all, rather than an empty value.
            if (!sessionProperties.isEmpty()) {
                percentEncodeHeader(
                    out,
                    HTTPConstants.SESSION_PROPERTIES_HEADER_BYTES,
                    PropertyUtils.mapToString(sessionProperties));
            }
            // The reconnect timeout header is always sent, even when its value might be zero.
            encodeHeader(
                out,
                HTTPConstants.RECONNECT_TIMEOUT_HEADER_BYTES,
                request.getReconnectionTimeout());
            final String serverUUID = request.getServerUUID();
            // A null server UUID omits the header.
            if (serverUUID != null) {
                percentEncodeHeader(
                    out,
                    HTTPConstants.SERVER_UUID_HEADER_BYTES,
                    serverUUID);
            }
        }
    }

    /**
     * Add headers from reconnection request.
     */
    private static final class ReconnectionFormatter implements RequestFormatter<ReconnectionRequest> {

        @Override
        public void addToHeaders(OutputStream out, ReconnectionRequest request) throws IOException {
            encodeHeader(
                out,
                HTTPConstants.VERSION_HEADER_BYTES,
                request.getProtocolVersion().asByte());
            encodeHeader(
                out,
                HTTPConstants.CAPABILITIES_HEADER_BYTES,
                request.getCapabilities().asByte());
            // A reconnection identifies the session by its token instead of a principal and
            // credentials.
            encodeSessionToken(
                out,
                request.getToken());
            // Both sequence numbers are sent so that the two sides can work out which messages
            // need resending after the reconnect.
            encodeHeader(
                out,
                HTTPConstants.AVAILABLE_CLIENT_SEQUENCE_HEADER_BYTES,
                request.availableClientSequence());
            encodeHeader(
                out,
                HTTPConstants.LAST_SERVER_SEQUENCE_HEADER_BYTES,
                request.lastServerSequence());
        }
    }

    /**
     * Common interface for adding headers from a request.
     *
     * @param <T> The request type
     */
    private interface RequestFormatter<T> {

        /**
         * Add headers from a request.
         *
         * @param out The output stream for the request
         * @param request The request
         * @throws IOException If there is an IO problem
         */
        void addToHeaders(OutputStream out, T request) throws IOException;
    }

    /**
     * Writes the POST request line for the given path.
     */
    static void encodeRequestLine(OutputStream out, String path) throws IOException {
        out.write(POST_BYTES);
        // The path is percent-encoded and written straight to the stream between the method bytes
        // and HTTP_VERSION_CRLF_BYTES.
        URIEncoder.percentEncodePath(path, out);
        out.write(HTTPConstants.HTTP_VERSION_CRLF_BYTES);
    }
}
