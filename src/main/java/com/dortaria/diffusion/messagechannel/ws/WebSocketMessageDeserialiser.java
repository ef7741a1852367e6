package com.dortaria.diffusion.messagechannel.ws;

import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferDeserialiser;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.MessageParser;
import com.dortaria.diffusion.message.ParseMessageException;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Parse incoming binary WebSocket message. Binary messages are prefixed by a
 * single byte containing the message type and encoding.
 *
 */
@Immutable
public final class WebSocketMessageDeserialiser extends AbstractByteBufferDeserialiser {
    private final MessageParser messageParser;

    /**
     * Constructor.
     *
     * @param messageParser
     *            not null
     */
    public WebSocketMessageDeserialiser(MessageParser messageParser) {
        // One deserialiser can be shared because it holds only this final parser reference.
        this.messageParser = messageParser;
    }

    /**
     * Parse a message using the type and encoding from its first byte.
     * @throws ParseMessageException if the message cannot be parsed
     */
    @Override
    protected Object doRead(ByteBuffer source) throws ParseMessageException {
        // The first byte always represents the message type and its encoding.
        final byte messageTypeAndEncoding = source.get();

        // The type and encoding both come from the one prefix byte, and the parser reads the rest
        // of the buffer after it, so the byte must be consumed first.
        return messageParser.parseMessage(
            MessageEncoding.extractMessageType(messageTypeAndEncoding),
            MessageEncoding.extractMessageEncoding(messageTypeAndEncoding),
            source);
    }
}
