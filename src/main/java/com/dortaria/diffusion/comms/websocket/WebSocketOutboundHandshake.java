/*
 * Opens a client session over WebSocket: it builds an HTTP GET upgrade request whose query string
 * carries the connect or reconnect parameters, sends it in one write, then checks for status 101
 * and a matching Sec-WebSocket-Accept header before reading the connection response from the first
 * binary frame. Both send methods share encodeRequestLineStart and sendRequest. sendRequest stores
 * a fresh key in the key field, and processResponse checks against that field, so a response is
 * checked against the key of the latest request sent by this handshake. The nested deserialiser
 * strips the frame header and hands the payload to the ordinary connection response deserialiser.
 */
package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.api.internal.connection.OutboundHandshakeFactory;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.AbstractHTTPOutboundHandshake;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.request.ConnectOrReconnectRequest;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.Protocol4CredentialsTunnel;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponseDeserialiser;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.http.URIEncoder;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.utils.Base64;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.FastEncoder;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The client outbound handshake to the server over WebSocket.
 * <p>
 * The connection parameters are sent in the query string of the upgrade request, under the same
 * names that the HTTP polling handshake uses for its headers. The connection response is the
 * payload of the first binary frame after the upgrade.
 */
public final class WebSocketOutboundHandshake extends AbstractHTTPOutboundHandshake {
    /**
     * The request line begins with these bytes, so the percent-encoded path follows the space
     * directly.
     */
    private static final byte[] GET_BYTES = CharsetUtils.stringToASCII("GET ");

    /**
     * Number of random bytes in the Sec-WebSocket-Key nonce; 16 bytes Base64-encode to a
     * 24-character key, as RFC 6455 expects.
     */
    private static final int KEY_LENGTH = 16;

    /**
     * An {@link OutboundHandshakeFactory} for creating {@link WebSocketOutboundHandshake}s.
     */
    public static final OutboundHandshakeFactory FACTORY = WebSocketOutboundHandshake::new;

    /**
     * Built once per handshake from the maximum message size, and used by processResponse to read
     * the frame that carries the connection response.
     */
    private final ByteBufferDeserialiser responseDeserialiser;

    /**
     * The key sent with the last upgrade request.
     */
    private String key;

    /**
     * Constructor.
     *
     * @param serverDetails {@link ServerDetails}
     * @param maximumMessageSize the largest frame accepted
     * @param backgroundThreadPool Thread pool for background tasks
     */
    public WebSocketOutboundHandshake(
        ServerDetails serverDetails,
        int maximumMessageSize,
        ScheduledExecutorService backgroundThreadPool) {
        super(serverDetails, backgroundThreadPool);
        responseDeserialiser = new ConnectionResponseFrameDeserialiser(maximumMessageSize);
    }

    @Override
    protected void sendConnectRequest(ByteSink channel, ConnectionRequest request) throws IOException {
        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
        // The type, version and capabilities come first in the query; each later parameter is
        // appended with a leading '&'.
        encodeRequestLineStart(out, request);
        encodeParameter(
            out,
            HTTPConstants.RECONNECT_TIMEOUT_HEADER_BYTES,
            Integer.toString(request.getReconnectionTimeout()));
        encodeParameter(out, HTTPConstants.PRINCIPAL_HEADER_BYTES, request.getPrincipal());
        // With credentials of type NONE no password parameter is sent at all, rather than an empty
        // one.
        if (request.getCredentials().getType() != Credentials.Type.NONE) {
            encodeParameter(
                out,
                HTTPConstants.PASSWORD_HEADER_BYTES,
                Protocol4CredentialsTunnel.INSTANCE.encodeAsString(request.getCredentials()));
        }
        final Map<String, String> sessionProperties = request.getProposedSessionProperties();
        // An empty property map sends no parameter, so the server sees no proposed properties
        // instead of an empty value.
        if (!sessionProperties.isEmpty()) {
            encodeParameter(
                out,
                HTTPConstants.SESSION_PROPERTIES_HEADER_BYTES,
                PropertyUtils.mapToString(sessionProperties));
        }
        final String serverUUID = request.getServerUUID();
        // A null server UUID leaves the parameter out.
        if (serverUUID != null) {
            encodeParameter(out, HTTPConstants.SERVER_UUID_HEADER_BYTES, serverUUID);
        }
        sendRequest(channel, out);
    }

    @Override
    protected void sendReconnectRequest(ByteSink channel, ReconnectionRequest request) throws IOException {
        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
        encodeRequestLineStart(out, request);
        // The token bytes are turned back into a string as ASCII so that percentEncode can escape
        // them for the query string.
        encodeParameter(
            out,
            HTTPConstants.SESSION_TOKEN_HEADER_BYTES,
            CharsetUtils.asciiToString(request.getToken().toBytes().toByteArray()));
        // A reconnect sends the token and both sequence numbers as decimal text, and none of the
        // connect parameters such as principal or credentials.
        encodeParameter(
            out,
            HTTPConstants.AVAILABLE_CLIENT_SEQUENCE_HEADER_BYTES,
            Integer.toString(request.availableClientSequence()));
        encodeParameter(
            out,
            HTTPConstants.LAST_SERVER_SEQUENCE_HEADER_BYTES,
            Integer.toString(request.lastServerSequence()));
        sendRequest(channel, out);
    }

    /**
     * Writes the request line up to the parameters common to connection and reconnection.
     */
    private void encodeRequestLineStart(OutputStream out, ConnectOrReconnectRequest request) throws IOException {
        out.write(GET_BYTES);
        // The path and the type value go through different encoders, each suited to where it sits
        // in the URI.
        URIEncoder.percentEncodePath(getServerDetails().getPath(), out);
        // The first parameter is written here without encodeParameter because it must follow '?'
        // rather than '&', giving GET path?type=...&version=...&capabilities=...
        out.write('?');
        out.write(HTTPConstants.TYPE_HEADER_BYTES);
        out.write('=');
        URIEncoder.percentEncode(request.getConnectionType().getHeaderValue(), out);
        encodeParameter(
            out,
            HTTPConstants.VERSION_HEADER_BYTES,
            Integer.toString(request.getProtocolVersion().asByte()));
        encodeParameter(
            out,
            HTTPConstants.CAPABILITIES_HEADER_BYTES,
            Integer.toString(request.getCapabilities().asByte()));
    }

    /**
     * Appends "&name=value". Only the value is percent-encoded; the name bytes are written raw, so
     * they must already be valid in a query. Because of the leading '&', at least one parameter
     * must have been written first.
     */
    private static void encodeParameter(OutputStream out, byte[] name, String value) throws IOException {
        out.write('&');
        out.write(name);
        out.write('=');
        URIEncoder.percentEncode(value, out);
    }

    /**
     * Completes the request line, adds the upgrade headers and sends the request in one write.
     */
    private void sendRequest(ByteSink channel, IBytesOutputStream out) throws IOException {
        final ServerDetails serverDetails = getServerDetails();
        // Ends the request line begun in encodeRequestLineStart, so this must run only after every
        // parameter has been encoded.
        out.write(HTTPConstants.HTTP_VERSION_CRLF_BYTES);
        encodeHost(out, serverDetails);

        out.write(WebSocketConstants.UPGRADE_CRLF_BYTES);
        out.write(WebSocketConstants.CONNECTION_CRLF_BYTES);

        // A new random nonce is made for each request, and key is overwritten with its Base64 form
        // for processResponse to check.
        final byte[] nonce = new byte[KEY_LENGTH];
        ThreadLocalRandom.current().nextBytes(nonce);
        key = Base64.encode(nonce);
        out.write(WebSocketConstants.SEC_WEBSOCKET_KEY_BYTES);
        FastEncoder.asciiEncode(key, out);
        out.write(HTTPConstants.CRLF);

        out.write(WebSocketConstants.SEC_WEBSOCKET_VERSION_HEADER_BYTES);
        out.write(HTTPConstants.CRLF);
        // The second CRLF is the blank line that ends the header block.
        out.write(HTTPConstants.CRLF);

        // The buffer is sized to exactly the encoded bytes, so the whole request goes out in one
        // write bounded by the server's write timeout.
        final ByteBuffer bb = ByteBuffer.allocate(out.length());
        out.copyTo(bb);
        bb.flip();
        channel.write(bb, serverDetails.getWriteTimeout());
    }

    @Override
    protected ConnectionResponse processResponse(
        NetworkChannel channel,
        ConnectOrReconnectRequest request,
        ByteBuffer buffer) throws IOException {

        final HTTPHeaders headers = readHttpHeaders(channel, buffer);
        final String statusLine = headers.getFirstLine();
        // At most three parts are split, so "HTTP/1.1 101 Switching Protocols" gives ["HTTP/1.1",
        // "101", "Switching Protocols"]. A line with no space gives one part and is refused.
        final String[] status = statusLine.split(" ", 3);
        if (status.length < 2 || !"101".equals(status[1])) {
            throw new ConnectionException("WebSocket upgrade refused: " + statusLine);
        }

        // Any Sec-WebSocket-Accept header whose trimmed value equals the expected one is accepted.
        final String accept = expectedAccept(key);
        if (!headers.hasHeaderMatching(WebSocketConstants.WEBSOCKET_ACCEPT, value -> accept.equals(value.trim()))) {
            throw new ConnectionException(
                "WebSocket upgrade has the wrong " + WebSocketConstants.WEBSOCKET_ACCEPT + " header: " +
                headers.find(WebSocketConstants.WEBSOCKET_ACCEPT));
        }

        // The same buffer is passed on because it may already hold the start of the frame read
        // along with the headers.
        return readConnectionResponse(channel, buffer, responseDeserialiser);
    }

    /**
     * @return the {@code Sec-WebSocket-Accept} value that answers a {@code Sec-WebSocket-Key}
     */
    public static String expectedAccept(String key) {
        final MessageDigest sha1 = WebSocketConstants.HTTP_SHA1.get();
        // reset discards anything left in the obtained digest from an earlier use.
        sha1.reset();
        // The accept value is the Base64 of SHA-1 over the ASCII key followed by the WebSocket
        // GUID; the 20-byte digest encodes to 28 characters.
        sha1.update(CharsetUtils.stringToASCII(key));
        sha1.update(WebSocketConstants.WEBSOCKET_GUID_BYTES);
        return Base64.encode(sha1.digest());
    }

    /**
     * Reads the connection response from the payload of a binary frame.
     * <p>
     * Unlike {@link AbstractWebSocketFrameParser}, it never moves the data in the buffer, because
     * the handshake parses the response again from the same position after each read.
     */
    private static final class ConnectionResponseFrameDeserialiser extends AbstractByteBufferDeserialiser {
        /**
         * The high bit of the second frame byte is the mask flag, and frames from the server must
         * not be masked.
         */
        private static final byte MASK_FLAG = (byte) 0x80;

        /**
         * Parses the frame payload as a connection response.
         */
        private final ByteBufferDeserialiser responseDeserialiser = new ConnectionResponseDeserialiser();
        private final int maximumMessageSize;

        ConnectionResponseFrameDeserialiser(int maximumMessageSize) {
            this.maximumMessageSize = maximumMessageSize;
        }

        @Override
        protected Object doRead(ByteBuffer buffer) throws DeserialisationException {
            // Remembered so that a truncated response can rewind to the frame start.
            final int frameStart = buffer.position();
            final byte frameByte = buffer.get();
            final byte lengthAndMask = buffer.get();
            if ((lengthAndMask & MASK_FLAG) != 0) {
                throw new DeserialisationException("Received masked message from server");
            }

            final long length;
            // The low seven bits hold either the payload length or a marker saying that a 2-byte
            // or 8-byte length follows; for example 0x05 means a length of 5.
            final byte lengthLength = (byte) (lengthAndMask & 0x7F);
            if (lengthLength == WebSocketConstants.PAYLOAD_LENGTH_SIZE2) {
                // Masking makes the value unsigned: bytes 0xFF 0xFE give 65534, not -2.
                length = buffer.getShort() & 0xFFFF;
            }
            else if (lengthLength == WebSocketConstants.PAYLOAD_LENGTH_SIZE8) {
                // An 8-byte length with its top bit set reads as negative, and the length < 0 test
                // below turns it away.
                length = buffer.getLong();
            }
            else {
                length = lengthLength;
            }

            // A length equal to maximumMessageSize is refused; for example, with a maximum of
            // 1000, a length of 1000 is unrecognised. A payload longer than the space left in the
            // buffer could never be read in full, so it is refused rather than waited for.
            if (frameByte != WebSocketConstants.BINARY_FRAME_PREFIX ||
                length < 0 ||
                length >= maximumMessageSize ||
                length > buffer.capacity() - buffer.position()) {
                // Not a complete binary frame, or one too large to be read into the buffer
                return DeserialisationResult.UNRECOGNISED;
            }
            // The header is complete but not the whole payload, so more data must be read first.
            if (buffer.remaining() < length) {
                return DeserialisationResult.INSUFFICIENT_DATA;
            }

            // length is below maximumMessageSize, which is an int, so the cast keeps its value.
            final int frameEnd = buffer.position() + (int) length;
            final int limit = buffer.limit();
            // Limiting the buffer to the frame end stops the inner deserialiser from reading past
            // the payload. The finally block restores the limit even if it throws.
            buffer.limit(frameEnd);
            final Object result;
            try {
                result = responseDeserialiser.read(buffer);
            }
            finally {
                buffer.limit(limit);
            }

            if (DeserialisationResult.decode(result) == DeserialisationResult.INSUFFICIENT_DATA) {
                // The frame is complete, so the response in it is truncated
                buffer.position(frameStart);
                return DeserialisationResult.UNRECOGNISED;
            }
            // What follows the frame is left for the message channel
            buffer.position(frameEnd);
            return result;
        }
    }
}
