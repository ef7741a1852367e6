package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.MessageLogger;
import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;
import com.dortaria.diffusion.messagechannel.ReadChannelHandlerMessageChannel;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A message channel to read/write WebSocket frames.
 */
public final class WebSocketMessageChannel extends ReadChannelHandlerMessageChannel {

    private final WebSocketFrameDeserialiser messageDeserialiser;

    /**
     * Create a message channel. The output buffer size used to batch
     * messages together can be larger if a single message is larger.
     *
     * @param channel for reading/writing
     * @param connectionInfo meta info around the channel connection
     * @param messageDeserialiser to deserialise messages from incoming data
     * @param outputBufferSize users preference for the default buffer size
     * @param multiplexerClient to operate the client with
     * @param listener for events
     */
    public WebSocketMessageChannel(
        final NetworkChannel channel,
        final ConnectionInfo connectionInfo,
        final WebSocketFrameDeserialiser messageDeserialiser,
        final int outputBufferSize,
        final MessageChannelMultiplexerClient multiplexerClient,
        final MessageChannelListener listener) {

        super(
            channel,
            connectionInfo,
            outputBufferSize,
            multiplexerClient,
            listener);
        this.messageDeserialiser = messageDeserialiser;
    }

    /**
     * Reads/deserialises messages until all input is consumed
     * or not enough data is left to complete a message or an error occurs.
     */
    @InboundThreadOnly
    @Override
    public ReadControlSource.ReadControl handleInput(
        final ByteBuffer buffer)
        throws IOException {

        // lastComplete advances only after a frame is fully handled, so the logged byte count
        // excludes a partial frame left for the next read.
        int start = buffer.position();
        int lastComplete = start;
        int messageCount = 0;
        int billedMessageCount = 0;
        final MessageChannelListener listener = getListener();
        try {
            while (buffer.hasRemaining()) {
                final Object deserialised =
                    messageDeserialiser.readFrame(buffer, this::onCloseFrame);
                final ByteBufferDeserialiser.DeserialisationResult result =
                    ByteBufferDeserialiser.DeserialisationResult.decode(deserialised);
                if (result == ByteBufferDeserialiser.DeserialisationResult.INSUFFICIENT_DATA) {
                    // readFrame has already compacted or cleared the buffer for the refill.
                    return ReadControlSource.READ_CONTROL.partial();
                }
                else if (result == ByteBufferDeserialiser.DeserialisationResult.DISCARDED) {
                    // next frame on next loop
                }
                else {
                    final Message message =
                        (Message) ByteBufferDeserialiser.DeserialisationResult.deserialisedValue(deserialised);
                    // Count and billing are updated only after the listener returns; if it throws,
                    // the finally block still logs the frames handled so far.
                    getListener().messageReceived(message);
                    messageCount++;
                    billedMessageCount += message.billedCost();
                }
                lastComplete = buffer.position();
            }
            return ReadControlSource.READ_CONTROL.complete();
        }
        finally {
            // Runs on every exit, including a DeserialisationException thrown from readFrame.
            logReceived(listener, messageCount, billedMessageCount, lastComplete - start, buffer);
        }
    }

    /**
     * The status code is ignored. Returning DISCARDED lets handleInput carry on with any frames
     * after the close frame.
     */
    private Object onCloseFrame(int statusCode) {
        close(MessageChannelClosedReason.REMOTE_CLOSE_REQUESTED, null);
        return ByteBufferDeserialiser.DeserialisationResult.DISCARDED;
    }

    @Override
    @MultiplexerOnly
    protected void doSendMessages(
        final MultiplexerState state,
        final Message firstMessage,
        final MessageChannelFeeder feeder,
        final long now,
        final MultiplexerExecutor partialWriteExecutor) {

        final ConnectionInfo connectionInfo = getConnectionInfo();
        // The frame payload is one byte more than the message's reported size; the same figure is
        // used for sizing and for the length field.
        final int firstMessageSize = firstMessage.size(connectionInfo) + 1;
        // Sized to at least the first frame, so the first message always fits even when larger
        // than the preferred size.
        final ByteBuffer outputBuffer = getChannel().bufferForWriting(
            state.getDirectByteBufferPool(),
            Math.max(getOutputBufferSize(), WebSocketConstants.wsFrameLength(firstMessageSize)));
        MessageChannelListener.SendResult resultType;
        writeMessageToBuffer(connectionInfo, firstMessage, firstMessageSize, outputBuffer);
        int messageCount = 1;
        int billedMessageCount = firstMessage.billedCost();
        // An abort message is sent alone; nothing more is taken from the feeder.
        if (firstMessage != AbortNotificationMessage.INSTANCE) {
            for (;;) {
                // Peeked, not polled: a message that does not fit stays queued for the next send.
                Message message = feeder.peekMessage();
                if (message == null) {
                    //Have consumed all messages from the feeder.
                    resultType = MessageChannelListener.SendResult.QUEUE_DRAINED;
                    break;
                }
                final int messageSize = message.size(connectionInfo) + 1;
                if (WebSocketConstants.wsFrameLength(messageSize) > outputBuffer.remaining()) {
                    //Message does not fit in the remaining buffer.
                    //Send the messages we already have in the buffer and try to write the message in the next loop.
                    resultType = MessageChannelListener.SendResult.MESSAGES_PENDING;
                    break;
                }
                // Removed only once it is known to fit.
                removePolled(feeder, message);
                writeMessageToBuffer(connectionInfo, message, messageSize, outputBuffer);
                messageCount++;
                billedMessageCount += message.billedCost();
            }
        }
        else {
            //Got abort notification message as first message.
            //Don't poll anything more from the feeder.
            resultType = MessageChannelListener.SendResult.ABORT;
        }

        // Switches the buffer from filling to draining before it is written.
        outputBuffer.flip();

        MessageLogger.logMessages(feeder, messageCount);

        writeBuffer(state,
                    outputBuffer,
                    feeder,
                    resultType,
                    messageCount,
                    billedMessageCount,
                    now,
                    partialWriteExecutor);
    }

    private static void writeMessageToBuffer(final ConnectionInfo connectionInfo, final Message message, final int messageSize, final ByteBuffer outputBuffer) {
        // Each message is one final, unmasked binary frame: prefix byte, length field, then the
        // payload.
        outputBuffer.put(WebSocketConstants.BINARY_FRAME_PREFIX);
        WebSocketConstants.writeWSFrameLength(outputBuffer, messageSize);
        message.write(outputBuffer, connectionInfo);
        MessageLogger.appendMessage(message);
    }
}
