/*
 * Implements a client message channel over HTTP long polling, using two connections each managed
 * by a MultiplexerChannelCreator. The factory method builds the channel and calls start, which
 * attaches the handshake connection and schedules the first poll in the multiplexer. handleInput
 * reads each poll response as HTTP headers followed by framed messages, then marks pollRequest
 * ready and schedules the next poll. doSendMessages batches queued messages into one send request,
 * connects the send connection and writes it. SendResponseHandler reads that request's response
 * before the next send can go. Closing waits for pendingSend, then shuts down the send connection
 * and, if closeLatch requires it, the poll connection.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.AbstractHTTPOutboundHandshake;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.NetworkChannelFactory;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.websocket.MaxMessageSizeException;
import com.dortaria.diffusion.comms.websocket.MessageToClientParser;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.MessageLogger;
import com.dortaria.diffusion.messagechannel.MessageChannelImpl;
import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;

/**
 * A message channel over HTTP long polling.
 * <p>
 * Messages from the server are the bodies of the responses to poll requests, which are made one
 * after another on the connection of the handshake. Messages to the server are the bodies of send
 * requests, made one at a time on a second connection that is opened for the first send. Each
 * message is framed as {@link Message#writeWithPollingHeader} writes it.
 */
public final class PollingClientMessageChannel extends MessageChannelImpl implements ReadChannelHandler {
    private static final Logger LOG = I18nLogger.getLogger(PollingClientMessageChannel.class);

    /**
     * Header name that contentLength looks up in each poll and send response.
     */
    private static final String CONTENT_LENGTH = "Content-Length";

    /**
     * Written into every request, so that each connection can carry one request after another.
     */
    private static final byte[] KEEP_ALIVE_CRLF_BYTES = CharsetUtils.stringToASCII("Connection:keep-alive\r\n");

    /**
     * The length and type that precede the body of each message.
     */
    private static final int POLLING_HEADER_SIZE = 5;

    /**
     * readMessage rejects any message whose length plus its type byte reaches this value.
     */
    private final int maximumMessageSize;
    private final MessageToClientParser messageParser;
    /**
     * Opened in start; shutdownConnections and forceCloseConnections close it, and its tryClose
     * methods decide whether onCloseCompleted is called.
     */
    private final CloseLatch closeLatch = new CloseLatch();

    /**
     * Holds the handshake's channel, set in start; data read on it is passed to this object's
     * handleInput.
     */
    private final MultiplexerChannelCreator pollConnection;
    /**
     * Busy from the write of a poll until its response has been read; poll returns without writing
     * while it is busy or closed.
     */
    private final RequestBistable pollRequest = new RequestBistable();
    /**
     * The whole poll request, built once and written unchanged for every poll.
     */
    private final byte[] pollRequestBytes;

    /**
     * Data read on this connection goes to SendResponseHandler, not to handleInput.
     */
    private final MultiplexerChannelCreator sendConnection;
    /**
     * Set busy in doSendMessages and ready when SendResponseHandler has read the response; its
     * closeTask checks this state to decide how to react.
     */
    private final RequestBistable sendRequest = new RequestBistable();
    /**
     * Ends with the sequence header's name and colon; sendRequest appends the value, the content
     * length and the body.
     */
    private final byte[] sendRequestStart;

    /**
     * The bytes of the poll response body not yet read, or -1 while its headers are awaited.
     */
    @InboundThreadOnly
    private int pollBodyRemaining = -1;

    /**
     * Reused for each batch and reset at the start of doSendMessages.
     */
    @MultiplexerOnly
    private final IBytesOutputStreamImpl sendBody = new IBytesOutputStreamImpl();

    /**
     * Value of the sequence header: the first send carries 0, the next 1, and so on.
     */
    @MultiplexerOnly
    private int sendSequence;

    /**
     * Completes once the last send request has been handed to the multiplexer to write.
     */
    @MultiplexerOnly
    private CompletableFuture<?> pendingSend = CompletableFuture.completedFuture(null);

    /**
     * Create a polling message channel.
     *
     * @param maximumMessageSize the largest message accepted from the server
     * @param networkContext the network context for the send connection
     * @param connectionInfo information about the connection
     * @param networkChannel the connection of the handshake, used for polling
     * @param networkChannelFactory the factory for the send connection
     * @param messageParser the parser of received messages
     * @param sessionToken the token of the session
     * @param serverDetails the server connected to
     * @param inboundThreadPool the pool that handles the data read
     * @param multiplexerClient the multiplexer client that sends the messages
     * @param listener the listener for received messages and events
     * @return the message channel
     */
    public static MessageChannel createPollingClientMessageChannel(
        int maximumMessageSize,
        NetworkContext networkContext,
        ConnectionInfo connectionInfo,
        NetworkChannel networkChannel,
        NetworkChannelFactory networkChannelFactory,
        MessageToClientParser messageParser,
        SessionToken sessionToken,
        ServerDetails serverDetails,
        ExecutionPool inboundThreadPool,
        MessageChannelMultiplexerClient multiplexerClient,
        MessageChannelListener listener) {

        // Built first and started afterwards, because start schedules a poll that needs the poll
        // connection's channel.
        final PollingClientMessageChannel channel = new PollingClientMessageChannel(
            maximumMessageSize,
            networkContext,
            connectionInfo,
            networkChannelFactory,
            messageParser,
            sessionToken,
            serverDetails,
            inboundThreadPool,
            multiplexerClient,
            listener);
        channel.start(networkChannel);
        return channel;
    }

    private PollingClientMessageChannel(
        int maximumMessageSize,
        NetworkContext networkContext,
        ConnectionInfo connectionInfo,
        NetworkChannelFactory networkChannelFactory,
        MessageToClientParser messageParser,
        SessionToken sessionToken,
        ServerDetails serverDetails,
        ExecutionPool inboundThreadPool,
        MessageChannelMultiplexerClient multiplexerClient,
        MessageChannelListener listener) {

        // The output buffer size also caps how many bytes one send request body may gather in
        // doSendMessages.
        super(connectionInfo, serverDetails.getOutputBufferSize(), multiplexerClient, listener);
        this.maximumMessageSize = maximumMessageSize;
        this.messageParser = messageParser;

        // Both connections share factory, server, context and inbound pool and differ only in the
        // handler that reads their data.
        pollConnection = new MultiplexerChannelCreator(
            new ChannelCreationConfiguration(
                networkChannelFactory,
                serverDetails,
                networkContext,
                inboundThreadPool,
                this),
            multiplexerClient);
        sendConnection = new MultiplexerChannelCreator(
            new ChannelCreationConfiguration(
                networkChannelFactory,
                serverDetails,
                networkContext,
                inboundThreadPool,
                new SendResponseHandler()),
            multiplexerClient);

        // A poll request is complete here; a send request is only the fixed start of its headers.
        pollRequestBytes = requestStart(serverDetails, HTTPConstants.POLL_COMMAND, sessionToken, false);
        sendRequestStart = requestStart(serverDetails, HTTPConstants.SEND_COMMAND, sessionToken, true);
    }

    /**
     * The headers of a request, ending with the blank line for a poll, and with the name of the
     * sequence header for a send.
     */
    private static byte[] requestStart(
        ServerDetails serverDetails,
        String command,
        SessionToken sessionToken,
        boolean send) {

        final IBytesOutputStreamImpl out = new IBytesOutputStreamImpl();
        try {
            // Headers are written in this order: request line, host, method header with the
            // command, session token, then keep-alive.
            PollingClientOutboundHandshake.encodeRequestLine(out, serverDetails.getPath());
            AbstractHTTPOutboundHandshake.encodeHost(out, serverDetails);
            AbstractHTTPOutboundHandshake.encodeHeader(out, HTTPConstants.METHOD_HEADER_BYTES, command);
            AbstractHTTPOutboundHandshake.encodeSessionToken(out, sessionToken);
            out.write(KEEP_ALIVE_CRLF_BYTES);
            if (send) {
                // For a send, only the header name and colon are written; sendRequest supplies the
                // value and the rest per request.
                writeHeader(out, HTTPConstants.MESSAGE_SEQUENCE_BYTES);
            }
            else {
                // A poll has no body, so a zero content length and the blank line end its headers.
                out.write(HTTPConstants.ZERO_CONTENT_LENGTH_CRLF_BYTES);
                out.write(HTTPConstants.CRLF);
            }
        }
        catch (IOException e) {
            // Not thrown by an in-memory stream
            throw new IllegalStateException(e);
        }
        // Copied out to a byte array so it can be put into a fresh buffer for each request.
        return out.toIBytes().toByteArray();
    }

    /**
     * Writes no value and no CRLF; the caller must follow it with both.
     */
    private static void writeHeader(OutputStream out, byte[] name) throws IOException {
        out.write(name);
        out.write(PollingClientOutboundHandshake.COLON);
    }

    private void start(NetworkChannel networkChannel) {
        // The channel must be in place before the latch opens and the first poll runs.
        pollConnection.setNetworkChannel(networkChannel);
        closeLatch.open();
        getMultiplexerClient().executeInMultiplexer(this::poll);
    }

    /**
     * Make the next poll request.
     */
    @MultiplexerOnly
    private void poll(DirectByteBufferPool pool) {
        // A null channel or a request already busy ends the call, so extra scheduled polls write
        // nothing.
        final NetworkChannel channel = pollConnection.getChannel();
        if (channel == null || !pollRequest.setBusy()) {
            return;
        }
        // The buffer is sized to the request, so one put fills it; flip makes it readable for the
        // write.
        final ByteBuffer buffer = channel.bufferForWriting(pool, pollRequestBytes.length);
        buffer.put(pollRequestBytes);
        buffer.flip();
        // Only a failed write acts here, closing with WRITE_ERROR; the next poll is triggered by
        // the response, not by the write.
        channel.nonBlockingWrite(buffer, pool, getMultiplexerClient()).whenComplete((written, failure) -> {
            if (failure != null) {
                close(MessageChannelClosedReason.WRITE_ERROR, failure);
            }
        });
    }

    @Override
    public NetworkChannel getChannel() {
        // The channel of the poll connection, whose reads reach handleInput.
        return pollConnection.getChannel();
    }

    /**
     * Reads the responses to the poll requests.
     */
    @InboundThreadOnly
    @Override
    public ReadControlSource.ReadControl handleInput(ByteBuffer buffer) throws IOException {
        final MessageChannelListener listener = getListener();
        // consumed is measured from this position and moves only after whole headers or a whole
        // message, so bytes held back by partial are not counted.
        final int start = buffer.position();
        int consumed = 0;
        int messageCount = 0;
        int billedMessageCount = 0;
        try {
            while (true) {
                if (pollBodyRemaining < 0) {
                    final int headersStart = buffer.position();
                    // Each pass begins with the headers of a new response; pollBodyRemaining at -1
                    // marks that state.
                    final HTTPHeaders headers = HTTPHeaders.parseBuffer(buffer);
                    if (headers == null) {
                        // Headers not yet complete: the position goes back so they are parsed
                        // again once more bytes arrive, then partial keeps them.
                        buffer.position(headersStart);
                        return partial(buffer);
                    }
                    // A Content-Length of 0 skips the message loop and makes the next poll at
                    // once.
                    pollBodyRemaining = contentLength(headers);
                    consumed = buffer.position() - start;
                }

                while (pollBodyRemaining > 0) {
                    // Each message is passed to the listener as soon as it is read, before the
                    // next is parsed.
                    final Message message = readMessage(buffer);
                    if (message == null) {
                        return partial(buffer);
                    }
                    consumed = buffer.position() - start;
                    listener.messageReceived(message);
                    messageCount++;
                    // Billed cost is summed apart from the plain count, as a message may bill more
                    // or less than one.
                    billedMessageCount += message.billedCost();
                }

                // The response is complete, so the next poll is made
                pollBodyRemaining = -1;
                pollRequest.setReady();
                getMultiplexerClient().executeInMultiplexer(this::poll);

                // Bytes left over belong to a later response, so the loop parses their headers.
                if (!buffer.hasRemaining()) {
                    return ReadControlSource.READ_CONTROL.complete();
                }
            }
        }
        finally {
            // Runs on every exit, including partial returns and thrown exceptions, so the counts
            // gathered so far are always reported.
            listener.updateInboundStatistics(messageCount, billedMessageCount, consumed);
        }
    }

    /**
     * Read a message of the poll response body.
     *
     * @return the message, or null if the buffer does not hold all of it
     */
    private Message readMessage(ByteBuffer buffer) throws IOException {
        // The 5-byte polling header must be present before its length can be read.
        if (buffer.remaining() < POLLING_HEADER_SIZE) {
            return null;
        }

        final int start = buffer.position();
        final int length;
        final byte typeAndEncoding;
        // From protocol 12 the 4-byte length comes before the type byte; earlier versions put the
        // type byte first. Absolute gets leave the position unchanged.
        if (getConnectionInfo().getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_12_VERSION)) {
            length = buffer.getInt(start);
            typeAndEncoding = buffer.get(start + 4);
        }
        else {
            typeAndEncoding = buffer.get(start);
            length = buffer.getInt(start + 1);
        }

        // The frame must fit in the rest of the body; long arithmetic avoids overflow. With 100
        // bytes left, a length of 96 needs 101 and is rejected.
        if (length < 0 || POLLING_HEADER_SIZE + (long) length > pollBodyRemaining) {
            throw new DeserialisationException("Invalid message length " + length);
        }
        // length + 1 counts the type byte: with a maximum of 1000, a length of 999 gives 1000 and
        // is rejected.
        if (length + 1L >= maximumMessageSize) {
            throw MaxMessageSizeException.logWithoutStackTrace("Received message of " +
                (length + 1) +
                " bytes exceeding the configured maximum message size of " +
                maximumMessageSize +
                " bytes");
        }

        // The message is not fully in the buffer yet; the position is still at its header, so it
        // is read again after compaction.
        if (buffer.limit() < (long) start + POLLING_HEADER_SIZE + length) {
            return null;
        }
        final int end = start + POLLING_HEADER_SIZE + length;

        // The limit is narrowed so the parser sees only this message's body, and restored in
        // finally even if parsing throws.
        final int limit = buffer.limit();
        buffer.position(start + POLLING_HEADER_SIZE);
        buffer.limit(end);
        final Message message;
        try {
            message = messageParser.parseMessage(
                MessageEncoding.extractMessageType(typeAndEncoding),
                MessageEncoding.extractMessageEncoding(typeAndEncoding),
                buffer);
        }
        finally {
            buffer.limit(limit);
        }
        // The position moves to the frame's end whatever the parser consumed, keeping the next
        // header aligned.
        buffer.position(end);
        pollBodyRemaining -= POLLING_HEADER_SIZE + length;
        return message;
    }

    /**
     * Keep the bytes not yet consumed for the next read.
     */
    private static ReadControlSource.ReadControl partial(ByteBuffer buffer) {
        // Moves unread bytes to the buffer's start so the next read appends after them.
        buffer.compact();
        return ReadControlSource.READ_CONTROL.partial();
    }

    /**
     * Check the status of a response and return the length of its body.
     */
    private static int contentLength(HTTPHeaders headers) throws IOException {
        final String statusLine = headers.getFirstLine();
        // "HTTP/1.1 200 OK" splits into three parts with "200" second; any other status, or a line
        // with no space, is rejected.
        final String[] status = statusLine.split(" ", 3);
        if (status.length < 2 || !"200".equals(status[1])) {
            throw new ParseHTTPException("Unexpected HTTP response: " + statusLine);
        }

        final String contentLength = headers.find(CONTENT_LENGTH);
        // A response without the header is taken as having an empty body.
        if (contentLength == null) {
            return 0;
        }
        try {
            // A non-numeric or negative value is rejected with ParseHTTPException.
            final int length = Integer.parseInt(contentLength);
            if (length < 0) {
                throw new ParseHTTPException("Invalid content length: " + contentLength);
            }
            return length;
        }
        catch (NumberFormatException e) {
            throw new ParseHTTPException("Invalid content length: " + contentLength, e);
        }
    }

    @Override
    @MultiplexerOnly
    protected void doSendMessages(
        MultiplexerState state,
        Message firstMessage,
        MessageChannelFeeder feeder,
        long now,
        MultiplexerExecutor partialWriteExecutor) {

        final ConnectionInfo connectionInfo = getConnectionInfo();
        // One reusable body per batch; reset drops the previous batch's bytes.
        final IBytesOutputStreamImpl body = sendBody;
        body.reset();

        MessageChannelListener.SendResult resultType;
        // The first message is counted before the loop; it is written whatever its size.
        int messageCount = 1;
        int billedMessageCount = firstMessage.billedCost();
        try {
            writeMessage(body, connectionInfo, firstMessage);
            // The abort message is sent alone, and the result tells the listener it was an abort.
            if (firstMessage != AbortNotificationMessage.INSTANCE) {
                for (;;) {
                    final Message message = feeder.peekMessage();
                    if (message == null) {
                        resultType = MessageChannelListener.SendResult.QUEUE_DRAINED;
                        break;
                    }
                    // A message that would push the body past the output buffer size stops the
                    // batch: with 1000 bytes allowed, a body of 900 and a message of 120 give
                    // 1025, so it waits.
                    if (body.length() + POLLING_HEADER_SIZE + message.size(connectionInfo) > getOutputBufferSize()) {
                        // Sent in the next request
                        resultType = MessageChannelListener.SendResult.MESSAGES_PENDING;
                        break;
                    }
                    // A message is taken from the feeder only after it is known to fit; otherwise
                    // it stays queued for the next request.
                    removePolled(feeder, message);
                    writeMessage(body, connectionInfo, message);
                    messageCount++;
                    billedMessageCount += message.billedCost();
                }
            }
            else {
                resultType = MessageChannelListener.SendResult.ABORT;
            }
        }
        catch (IOException e) {
            // No request is built when writing the batch fails.
            close(MessageChannelClosedReason.WRITE_ERROR, e);
            return;
        }

        MessageLogger.logMessages(feeder, messageCount);

        // Set before connecting, so a send connection closing while the request is outstanding
        // closes the whole channel.
        sendRequest.setBusy();
        // The buffer comes from the state's pool and goes back to the pool on the failure path
        // below.
        final ByteBuffer request = sendRequest(state.getDirectByteBufferPool(), body);
        final MessageChannelListener.SendResult result = resultType;
        final int messages = messageCount;
        final int billedMessages = billedMessageCount;

        // pendingSend is the future of this callback, so closeOutbound waits until the request has
        // been passed on to be written or the channel closed.
        pendingSend = sendConnection.connect().whenComplete((channel, failure) ->
            partialWriteExecutor.executeInMultiplexer(pool -> {
                // A missing channel or a failed connect returns the request buffer and closes with
                // CONNECTION_LOST.
                if (channel == null || failure != null) {
                    pool.release(request);
                    close(MessageChannelClosedReason.CONNECTION_LOST, failure);
                    return;
                }
                // The result and counts found while batching travel with the buffer and are used
                // once the write ends.
                writeBufferToChannel(
                    channel,
                    state,
                    request,
                    feeder,
                    result,
                    messages,
                    billedMessages,
                    now,
                    partialWriteExecutor);
            }));
    }

    private static void writeMessage(
        OutputStream out,
        ConnectionInfo connectionInfo,
        Message message) throws IOException {
        // Frames the message with the polling header, then adds it to the log record for this
        // batch.
        message.writeWithPollingHeader(out, connectionInfo);
        MessageLogger.appendMessage(message);
    }

    /**
     * Build a send request with the body given.
     */
    @MultiplexerOnly
    private ByteBuffer sendRequest(DirectByteBufferPool pool, IBytesOutputStreamImpl body) {
        // Post-increment: this request carries the current count, the next one the count plus one.
        final byte[] sequence = CharsetUtils.stringToASCII(Integer.toString(sendSequence++));
        final byte[] contentLength = CharsetUtils.stringToASCII(Integer.toString(body.length()));
        // Three CRLFs: one ends the sequence header, one the content length header, and one is the
        // blank line before the body.
        final ByteBuffer buffer = pool.provide(
            sendRequestStart.length +
            sequence.length +
            HTTPConstants.CONTENT_LENGTH_BYTES.length +
            contentLength.length +
            3 * HTTPConstants.CRLF.length +
            body.length());
        buffer
            .put(sendRequestStart)
            .put(sequence)
            .put(HTTPConstants.CRLF)
            .put(HTTPConstants.CONTENT_LENGTH_BYTES)
            .put(contentLength)
            .put(HTTPConstants.CRLF)
            .put(HTTPConstants.CRLF);
        body.copyTo(buffer);
        buffer.flip();
        return buffer;
    }

    /**
     * The send request stays in progress until its response has been read.
     */
    @Override
    @MultiplexerOnly
    protected void writeBufferComplete() {
    }

    @Override
    @MultiplexerOnly
    public void closeOutbound(
        MessageChannelClosedReason reason,
        MultiplexerExecutor multiplexerExecutor,
        DirectByteBufferPool directByteBufferPool) {

        LOG.trace("{}: closeOutbound({})", this, reason);
        // Outbound close is signalled at once, but connections are shut down only after the
        // pending send.
        onCloseOutbound(reason, null);
        // The send in progress, which may carry the close message, is written first
        pendingSend.whenComplete((sent, failure) ->
            multiplexerExecutor.executeInMultiplexer(pool -> shutdownConnections(reason)));
    }

    @MultiplexerOnly
    private void shutdownConnections(MessageChannelClosedReason reason) {
        // The send side always closes first; if the latch reports the close done, the poll
        // connection is left alone.
        sendRequest.close();
        sendConnection.shutdown();
        if (closeLatch.tryCloseOutbound()) {
            onCloseCompleted(reason);
            return;
        }

        // Polling stops once nothing more can be sent
        pollRequest.close();
        pollConnection.shutdown();
        if (closeLatch.tryCloseInbound()) {
            onCloseCompleted(reason);
        }
    }

    @Override
    protected void forceCloseConnections() {
        // Closes everything at once, without waiting for pendingSend.
        closeLatch.close();
        pollRequest.close();
        sendRequest.close();
        pollConnection.shutdown();
        sendConnection.shutdown();
    }

    @Override
    public Object inboundThreadAffinityKey() {
        // SendResponseHandler returns the same key, so both connections use the listener's
        // affinity.
        return getListener().inboundThreadAffinityKey();
    }

    @InboundThreadOnly
    @Override
    public void handleEOF() {
    }

    @InboundThreadOnly
    @Override
    public void closeTask() {
        // Loss of the poll connection ends the whole channel.
        close(MessageChannelClosedReason.CONNECTION_LOST, null);
    }

    @InboundThreadOnly
    @Override
    public void closeTaskOnError(IOException cause) {
        closeOnError(cause);
    }

    private void closeOnError(IOException cause) {
        // Errors from either connection come here: an oversized message gets MESSAGE_TOO_LARGE,
        // any other error READ_ERROR.
        if (cause instanceof MaxMessageSizeException) {
            close(MessageChannelClosedReason.MESSAGE_TOO_LARGE, cause);
        }
        else {
            close(MessageChannelClosedReason.READ_ERROR, cause);
        }
    }

    @Override
    public boolean isConnectionHandler() {
        return false;
    }

    /**
     * Reads the responses to the send requests.
     */
    private final class SendResponseHandler implements ReadChannelHandler {
        /**
         * The bytes of the response body not yet read, or -1 while its headers are awaited.
         */
        @InboundThreadOnly
        private int bodyRemaining = -1;

        @Override
        public NetworkChannel getChannel() {
            return sendConnection.getChannel();
        }

        @InboundThreadOnly
        @Override
        public ReadControlSource.ReadControl handleInput(ByteBuffer buffer) throws IOException {
            // Same header handling as handleInput, but each body is skipped rather than parsed.
            while (true) {
                if (bodyRemaining < 0) {
                    final int headersStart = buffer.position();
                    final HTTPHeaders headers = HTTPHeaders.parseBuffer(buffer);
                    if (headers == null) {
                        buffer.position(headersStart);
                        return partial(buffer);
                    }
                    // A send response must also carry status 200, else ParseHTTPException.
                    bodyRemaining = contentLength(headers);
                }

                // The body of a response to a send has no use
                final int skipped = Math.min(bodyRemaining, buffer.remaining());
                buffer.position(buffer.position() + skipped);
                bodyRemaining -= skipped;
                if (bodyRemaining > 0) {
                    return partial(buffer);
                }

                // The response is complete, so the next send can be made
                bodyRemaining = -1;
                // The request state is freed here, then setReadyToSend in the multiplexer lets
                // doSendMessages send the next batch.
                sendRequest.setReady();
                getMultiplexerClient().executeInMultiplexer(pool -> setReadyToSend());

                // Leftover bytes start another response, so the loop parses their headers.
                if (!buffer.hasRemaining()) {
                    return ReadControlSource.READ_CONTROL.complete();
                }
            }
        }

        @InboundThreadOnly
        @Override
        public void handleEOF() {
        }

        @Override
        public Object inboundThreadAffinityKey() {
            // Uses the outer channel's key, so reads from both connections share one affinity.
            return PollingClientMessageChannel.this.inboundThreadAffinityKey();
        }

        @InboundThreadOnly
        @Override
        public void closeTask() {
            // A busy request means a response is still due, so its loss ends the channel; when
            // idle only the send connection is dropped.
            if (sendRequest.isBusy()) {
                close(MessageChannelClosedReason.CONNECTION_LOST, null);
            }
            else {
                // The server closed the idle connection; the next send opens another
                sendConnection.close();
                // The close runs in steps: mark closing, close any channel returned, then
                // complete, so a later send can connect again.
                final NetworkChannel channel = sendConnection.getChannelToClose();
                if (channel != null) {
                    channel.close();
                }
                sendConnection.completeClose();
            }
        }

        @InboundThreadOnly
        @Override
        public void closeTaskOnError(IOException cause) {
            // Send-side errors close the whole channel with the same reasons as poll errors.
            closeOnError(cause);
        }

        @Override
        public boolean isConnectionHandler() {
            return false;
        }

        @Override
        public String toString() {
            // Includes the outer channel's description to show which channel the handler serves.
            return "SendResponseHandler[" + PollingClientMessageChannel.this + "]";
        }
    }
}
