package com.dortaria.diffusion.message;

import java.nio.ByteBuffer;

/**
 * Creates a message from its body.
 */
@FunctionalInterface
public interface MessageParser {

    /**
     * Parses a message from the given byte buffer with the given type.
     *
     * @param messageType the expected message-type.
     * @param encoding the encoding of the message.
     * @param source the buffer containing the message body.
     * @return the parsed message.
     * @throws ParseMessageException if the bytes are incompatible with
     *         the message type.
     */
    Message parseMessage(byte messageType, MessageEncoding encoding, ByteBuffer source) throws ParseMessageException;
}
