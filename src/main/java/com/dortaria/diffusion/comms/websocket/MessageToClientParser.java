/*
 * Turns a client-bound message body into a Message by switching on its type byte: service
 * requests, responses and errors (current and protocol 9 forms) go to ServiceMessage parsers,
 * topic values and deltas to ClientTopicMessage, and abort yields a shared instance. Any other
 * type raises ParseMessageException.
 */
package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.MessageParser;
import com.dortaria.diffusion.message.MessageTypes;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.ServiceMessage;

import java.nio.ByteBuffer;

/**
 * Message parser for the message types received by a client.
 */
public class MessageToClientParser implements MessageParser {

    /**
     * Constructor.
     */
    public MessageToClientParser() {
        super();
    }

    @Override
    public Message parseMessage(final byte messageType, final MessageEncoding encoding, final ByteBuffer buffer)
        throws ParseMessageException {
        switch (messageType) {
            case MessageTypes.SERVICE_REQUEST:
                return ServiceMessage.parseServiceRequest(buffer);
            case MessageTypes.PROTOCOL_9_SERVICE_RESPONSE:
                return ServiceMessage.parseProtocol9ServiceResponse(buffer);
            case MessageTypes.PROTOCOL_9_SERVICE_ERROR:
                return ServiceMessage.parseProtocol9ServiceError(buffer);
            // Value and delta share one parser, which also receives the type byte and the
            // encoding; this is the only case that uses the encoding.
            case MessageTypes.TOPIC_VALUE:
            case MessageTypes.TOPIC_DELTA:
                return ClientTopicMessage.parse(messageType, encoding, buffer);
            case MessageTypes.SERVICE_RESPONSE:
                return ServiceMessage.parseServiceResponse(buffer);
            case MessageTypes.SERVICE_ERROR:
                return ServiceMessage.parseServiceError(buffer);
            case MessageTypes.ABORT:
                // Abort reads nothing, so the buffer position is left unchanged.
                return AbortNotificationMessage.INSTANCE;
            default:
                // messageType is a signed byte, so a type of 0x80 or above is printed as a
                // negative number here.
                throw new ParseMessageException("Unrecognised message type " + messageType);
        }
    }
}
