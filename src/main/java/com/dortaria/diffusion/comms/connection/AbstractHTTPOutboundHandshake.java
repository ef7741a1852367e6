/*
 * Performs the HTTP form of an outbound connect or reconnect handshake. Both connect and reconnect
 * first write the request through a subclass hook and then give the same channel and buffer to the
 * subclass's processResponse, so the request is fully written before any reply is read. The static
 * helpers write single header lines as name, colon, value and CRLF, with the value written as
 * ASCII, percent-encoded or as raw session token bytes. readHttpHeaders keeps reading from the
 * channel until the buffered bytes parse as a complete header block.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.request.ConnectOrReconnectRequest;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.http.URIEncoder;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.ByteSource;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.utils.FastEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The base class of HTTP outbound handshakes.
 *
 */
public abstract class AbstractHTTPOutboundHandshake extends AbstractOutboundHandshake {

    /**
     * Constructor.
     *
     * @param serverDetails server details
     * @param backgroundThreadPool backgroundThreadPool
     */
    protected AbstractHTTPOutboundHandshake(ServerDetails serverDetails, ScheduledExecutorService backgroundThreadPool) {
        super(serverDetails, backgroundThreadPool);
    }

    @Override
    public final ConnectionResponse connect(
            NetworkChannel channel,
            ConnectionRequest connectionRequest,
            ByteBuffer buffer) throws IOException {

        // The channel serves as both the ByteSink for the request and the source for the response
        // read on the next line.
        sendConnectRequest(channel, connectionRequest);
        return processResponse(channel, connectionRequest, buffer);
    }

    @Override
    public final ConnectionResponse reconnect(
            NetworkChannel channel,
            ReconnectionRequest reconnectionRequest,
            ByteBuffer buffer) throws IOException {

        sendReconnectRequest(channel, reconnectionRequest);
        return processResponse(channel, reconnectionRequest, buffer);
    }

    /**
     * Must write the whole connect request to out, because connect begins reading the reply as
     * soon as this returns.
     */
    protected abstract void sendConnectRequest(ByteSink out, ConnectionRequest connectionRequest) throws IOException;

    protected abstract void sendReconnectRequest(ByteSink out, ReconnectionRequest reconnectionRequest)
        throws IOException;

    /**
     * Reads the server's reply through the channel, using the buffer that connect or reconnect
     * passes in.
     */
    protected abstract ConnectionResponse processResponse(
            NetworkChannel channel,
            ConnectOrReconnectRequest connectOrReconnectRequest,
            ByteBuffer buffer) throws IOException;

    /**
     * Expects the buffer in write mode on entry, with received bytes before position; a read
     * returning zero bytes loops again, and only end of stream ends the loop with a
     * ConnectionException.
     */
    protected static final HTTPHeaders readHttpHeaders(ByteSource channel, ByteBuffer buffer) throws IOException {
        while (true) {
            // Exposes the bytes gathered so far, from zero up to the old position, to the parser.
            buffer.flip();
            final HTTPHeaders headers = HTTPHeaders.parseBuffer(buffer);
            if (headers != null) {
                return headers;
            }

            // Didn't manage to read the headers, prepare for another read
            buffer.limit(buffer.capacity());
            final int read = channel.read(buffer);
            if (read == -1) {
                throw new ConnectionException(
                        "Unable to read HTTP response headers",
                        new ClosedChannelException());
            }
        }
    }

    /**
     * Writes one header line, for example name bytes, then ':', then the text as ASCII, then CRLF.
     */
    public static void encodeHeader(
            OutputStream out,
            byte[] headerName,
            String headerText) throws IOException {

        out.write(headerName);
        out.write((byte)':');
        FastEncoder.asciiEncode(headerText, out);
        out.write(HTTPConstants.CRLF);
    }

    /**
     * Same layout as encodeHeader, but the value is percent-encoded.
     */
    protected static void percentEncodeHeader(
            OutputStream out,
            byte[] headerName,
            String headerText) throws IOException {

        out.write(headerName);
        out.write((byte)':');
        URIEncoder.percentEncode(headerText, out);
        out.write(HTTPConstants.CRLF);
    }

    /**
     * The int goes out as decimal text, so 443 is written as the three characters "443".
     */
    protected static void encodeHeader(OutputStream out, byte[] headerName, int value) throws IOException {
        encodeHeader(out, headerName, Integer.toString(value));
    }

    public static void encodeSessionToken(OutputStream out, SessionToken sessionToken) throws IOException {
        out.write(HTTPConstants.SESSION_TOKEN_HEADER_BYTES);
        out.write((byte)':');
        // The token's own bytes are copied unchanged, without ASCII or percent encoding.
        sessionToken.toBytes().copyTo(out);
        out.write(HTTPConstants.CRLF);
    }

    /**
     * Writes the host line: the percent-encoded host name, ':', the port in decimal, then CRLF.
     */
    public static void encodeHost(OutputStream out, ServerDetails serverDetails) throws IOException {
        out.write(HTTPConstants.HOST_BYTES);
        URIEncoder.percentEncode(serverDetails.getHost(), out);
        out.write((byte)':');
        FastEncoder.asciiEncode(Integer.toString(serverDetails.getPort()), out);
        out.write(HTTPConstants.CRLF);
    }
}
