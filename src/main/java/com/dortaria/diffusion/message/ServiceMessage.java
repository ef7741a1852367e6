package com.dortaria.diffusion.message;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.sender.ServiceException;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.bytes.ByteBufferIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.TrailingBytesWriteSerialiser;
import com.dortaria.diffusion.io.serialisation.WriteSerialiser;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Base class for service messages.
 *
 * @see ServiceRequestMessage
 * @see ServiceResponseMessage
 *
 */
@Immutable
public abstract class ServiceMessage implements Message {

    /**
     * Parses a service request. Note: the service id (4 bytes) and conversation id (8 bytes) are at the start of the
     * byte buffer and not consumed.
     *
     * @param source message <code>ByteBuffer</code>.
     * @return a <code>ServiceRequestMessage</code>.
     */
    public static final ServiceMessage parseServiceRequest(ByteBuffer source) {
        return new ServiceRequestMessage(ByteBufferIBytes.wrapBuffer(source));
    }

    /**
     * Parses a service response. Note: the conversation id (8 bytes) is at the start of the byte buffer and not
     * consumed.
     *
     * @param source message <code>ByteBuffer</code>.
     * @return a <code>ServiceResponseMessage</code>.
     */
    public static final ServiceMessage parseServiceResponse(ByteBuffer source) {
        return new ServiceResponseMessage(ByteBufferIBytes.wrapBuffer(source));
    }

    /**
     * Parses a service error message. Note: the conversation id (8 bytes) is at the start of the byte buffer and not
     * consumed.
     *
     * @param source message <code>ByteBuffer</code>.
     * @return a <code>ServiceErrorMessage</code>.
     */
    public static final ServiceMessage parseServiceError(ByteBuffer source) {
        return new ServiceErrorMessage(ByteBufferIBytes.wrapBuffer(source));
    }

    /**
     * Parses a service response. Note: the service id (4 bytes) and conversation id (8 bytes) are at the start of the
     * byte buffer and not consumed.
     *
     * @param source message <code>ByteBuffer</code>.
     * @return a <code>Protocol9ServiceResponseMessage</code>.
     */
    public static final ServiceMessage parseProtocol9ServiceResponse(ByteBuffer source) {
        return new Protocol9ServiceResponseMessage(ByteBufferIBytes.wrapBuffer(source));
    }

    /**
     * Parses a service error. Note: the service id (4 bytes) and conversation id (8 bytes) are at the start of the byte
     * buffer and not consumed.
     *
     * @param source message <code>ByteBuffer</code>.
     * @return a <code>Protocol9ErrorMessage</code>.
     */
    public static final ServiceMessage parseProtocol9ServiceError(ByteBuffer source) {
        return new Protocol9ErrorMessage(ByteBufferIBytes.wrapBuffer(source));
    }

    /**
     * Create a service request.
     *
     * @param serviceId of target service.
     * @param cid of the conversation.
     * @param commandSerialiser for the request.
     * @param command to be sent.
     * @return the new <code>ServiceRequestMessage</code>.
     */
    public static final <C> ServiceRequestMessage createRequest(
            int serviceId,
            long cid,
            WriteSerialiser<? super C> commandSerialiser,
            C command) {
        return new ServiceRequestMessage(
                serialise(serviceId, cid, commandSerialiser, command));
    }

    /**
     * Creates a service response message.
     *
     * @param cid for the conversation.
     * @param responseSerialiser to serialise the response.
     * @param response returned by a service.
     * @return the <code>ServiceResponseMessage</code>.
     */
    public static final <C> ServiceMessage createResponse(
            long cid,
            WriteSerialiser<? super C> responseSerialiser,
            C response) {

        // The stream comes from a per-thread pool, so it must be turned into IBytes with toIBytes
        // before this thread builds another message on the same stream.
        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
        try {
            EncodedDataCodec.writeInt64(
                    out, cid);
            // A serialiser that can supply its tail separately keeps that tail out of the pooled
            // stream; only the cid and head are copied into it, and the tail is length-prefixed at
            // write time.
            if (responseSerialiser instanceof TrailingBytesWriteSerialiser) {
                @SuppressWarnings("unchecked")
                TrailingBytesWriteSerialiser<C> trailingBytesSerialiser = (TrailingBytesWriteSerialiser<C>) responseSerialiser;
                return completeTrailingBytesResponse(out, trailingBytesSerialiser, response);
            } else {
                return completeSimpleResponse(out, responseSerialiser, response);
            }
        } catch (IOException e) {
            // wrap IO failures while serialising in a ServiceException and rethrow
            throw new ServiceException("Failed to serialise service message", e);
        }
    }

    private static <C> ServiceMessage completeSimpleResponse(IBytesOutputStream out,
            WriteSerialiser<C> responseSerialiser, C response) throws IOException {
        responseSerialiser.write(out, response);
        return new ServiceResponseMessage(out.toIBytes());
    }

    private static <C> ServiceMessage completeTrailingBytesResponse(IBytesOutputStream out,
            TrailingBytesWriteSerialiser<C> responseSerialiser, C response) throws IOException {
        responseSerialiser.writeHead(out, response);
        // The tail is not copied here; the message holds whatever IBytes getTail returns and
        // writes it only when the message is written out.
        return new TrailingBytesResponseMessage(out.toIBytes(),
                responseSerialiser.getTail(response));
    }

    /**
     * Creates a service error message.
     *
     * @param cid for the conversation.
     * @param reason for the error.
     * @param message string describing the error.
     * @return the <code>ServiceErrorMessage</code>.
     */
    public static final ServiceMessage createError(
            long cid,
            ErrorReason reason,
            String message) {

        final IBytesOutputStream body = IBytesOutputStreamImpl.forThread();

        try {
            // The error layout is the cid, then the message string, then the reason code. It has
            // no service id, unlike createProtocol9Error.
            EncodedDataCodec.writeInt64(
                    body,
                    cid);
            EncodedDataCodec.writeString(
                    body,
                    message);
            EncodedDataCodec.writeInt32(
                    body,
                    reason.getReasonCode());

        } catch (IOException e) {
            // wrap IO failures while serialising in a ServiceException and rethrow
            throw new ServiceException("Failed to serialise service error message", e);
        }

        return new ServiceErrorMessage(body.toIBytes());
    }

    /**
     * Creates a response message that may be sent to pre-12 clients.
     *
     * @param serviceId of the service.
     * @param cid for the conversation.
     * @param responseSerialiser to serialise the response.
     * @param response returned by a service.
     *
     * @return the <code>Protocol9ServiceResponseMessage</code>.
     */
    public static final <C> ServiceMessage createProtocol9Response(
            int serviceId,
            long cid,
            WriteSerialiser<? super C> responseSerialiser,
            C response) {
        return new Protocol9ServiceResponseMessage(
                serialise(serviceId, cid, responseSerialiser, response));
    }

    /**
     * Creates an error message that may be sent to pre-12 clients.
     *
     * @param serviceId of the service.
     * @param cid for the conversation.
     * @param reason for the error.
     * @param message string describing the error.
     * @return the <code>Protocol9ErrorMessage</code>.
     */
    public static final ServiceMessage createProtocol9Error(
            int serviceId,
            long cid,
            ErrorReason reason,
            String message) {

        final IBytesOutputStream body = IBytesOutputStreamImpl.forThread();

        try {
            // The protocol 9 error layout is the service id, then the cid, then the message
            // string, then the reason code.
            EncodedDataCodec.writeInt32(
                    body,
                    serviceId);
            EncodedDataCodec.writeInt64(
                    body,
                    cid);
            EncodedDataCodec.writeString(
                    body,
                    message);
            EncodedDataCodec.writeInt32(
                    body,
                    reason.getReasonCode());
        } catch (IOException e) {
            // wrap IO failures while serialising in a ServiceException and rethrow
            throw new ServiceException("Failed to serialise service error message", e);
        }

        return new Protocol9ErrorMessage(body.toIBytes());
    }

    /**
     * Serialise the service and conversation ID headers and the given value into a new {@link IBytes}.
     *
     * @param serviceId for the message.
     * @param cid for the conversation.
     * @param serialiser for the value.
     * @param value to be serialised.
     * @return the serialised {@link IBytes}.
     */
    protected static final <C> IBytes serialise(
            int serviceId,
            long cid,
            WriteSerialiser<? super C> serialiser,
            C value) {

        final IBytesOutputStream body = IBytesOutputStreamImpl.forThread();

        try {
            // The service id comes before the cid, which is the order parseServiceId and
            // parseConversationId read them in.
            EncodedDataCodec.writeInt32(
                    body,
                    serviceId);
            EncodedDataCodec.writeInt64(
                    body,
                    cid);
            serialiser.write(
                    body,
                    value);

        } catch (IOException e) {
            // wrap IO failures while serialising in a ServiceException and rethrow
            throw new ServiceException("Failed to serialise service message", e);
        }

        return body.toIBytes();
    }

    /**
     * @param in the stream to read from.
     * @return the serviceId reference number.
     * @throws ParseMessageException if the service ID cannot be read.
     */
    public static final int parseServiceId(
            InputStream in) throws ParseMessageException {
        // Any read failure, including a body too short for an int32, is reported as a
        // ParseMessageException.
        try {
            return EncodedDataCodec.readInt32(in);
        } catch (IOException e) {
            throw new ParseMessageException("Failed to parse service ID", e);
        }
    }

    /**
     * @param in the stream to read from.
     * @return the conversation reference number.
     * @throws ParseMessageException if the conversation ID cannot be read.
     */
    public static final long parseConversationId(
            InputStream in) throws ParseMessageException {
        try {
            return EncodedDataCodec.readInt64(in);
        } catch (IOException e) {
            throw new ParseMessageException("Failed to parse conversation ID", e);
        }
    }

    private final IBytes data;

    /**
     * Constructor.
     *
     * @param data the message body.
     */
    protected ServiceMessage(IBytes data) {
        this.data = data;
    }

    /**
     * @return the message type.
     */
    public abstract byte getMessageType();

    @Override
    public int bodySize() {
        return data.length();
    }


    @Override
    public final int size(ConnectionInfo connectionInfo) {
        return bodySize();
    }

    @Override
    public void write(ByteBuffer buffer, ConnectionInfo connectionInfo) {
        // The type byte is written ahead of the body, so the buffer needs bodySize() + 1 bytes
        // free.
        buffer.put(getMessageType());
        data.copyTo(buffer);
    }

    @Override
    public void writeWithPollingHeader(OutputStream out, ConnectionInfo connectionInfo) throws IOException {
      // Protocol 12 and later put the 4-byte big-endian length before the type byte, while earlier
      // protocols put the type byte first. The body follows in both cases.
      if (connectionInfo.getProtocolVersion().isAtLeast(ProtocolVersion.PROTOCOL_12_VERSION)) {
        IOUtils.writeIntBigEndian(out, this.bodySize());
        out.write(getMessageType());
      } else {
        out.write(getMessageType());
        IOUtils.writeIntBigEndian(out, this.bodySize());
      }
      data.copyTo(out);
    }

    /**
     * @return the message body.
     */
    public IBytes getBody() {
        return data;
    }

    @Override
    public String toString() {
        try {
            final InputStream in = data.asInputStream();
            final int serviceId = parseServiceId(in);
            final long cid = parseConversationId(in);
            return MessageTypes.getMessageTypeName(getMessageType()) + " service id=" + serviceId + " cid=" + cid;
        } catch (ParseMessageException e) {
            return "Bad service message: " + e.getMessage();
        }
    }

    /**
     * An extension of {@link ServiceMessage} for service requests.
     *
     */
    public static class ServiceRequestMessage extends ServiceMessage {

        protected ServiceRequestMessage(IBytes data) {
            super(data);
        }

        @Override
        public final byte getMessageType() {
            return MessageTypes.SERVICE_REQUEST;
        }
    }

    /**
     * An extension of {@link ServiceMessage} for received service responses.
     */
    private static class ServiceResponseMessage extends ServiceMessage {

        protected ServiceResponseMessage(IBytes data) {
            super(data);
        }

        @Override
        public byte getMessageType() {
            return MessageTypes.SERVICE_RESPONSE;
        }

        @Override
        public String toString() {
            return toString(getBody());
        }

        protected final String toString(IBytes head) {
            try {
                final InputStream in = head.asInputStream();
                final long cid = parseConversationId(in);
                return MessageTypes.getMessageTypeName(getMessageType()) + " cid=" + cid;
            } catch (ParseMessageException e) {
                return "Bad service message: " + e.getMessage();
            }
        }
    }

    private static final class TrailingBytesResponseMessage extends ServiceResponseMessage {

        private final IBytes tail;

        private TrailingBytesResponseMessage(IBytes headers, IBytes tail) {
            super(headers);
            this.tail = tail;
        }

        /**
         * The body is head bytes plus an encoded int32 length plus the tail. For example, a
         * 20-byte head with a 300-byte tail gives 20 + lengthOfEncodedInt32(300) + 300.
         */
        @Override
        public int bodySize() {
            final int trailingLength = tail.length();
            return super.bodySize()
                    + EncodedDataCodec.lengthOfEncodedInt32(trailingLength)
                    + trailingLength;
        }

        @Override
        public void write(ByteBuffer buffer, ConnectionInfo connectionInfo) {
            super.write(buffer, connectionInfo);
            EncodedDataCodec.writeInt32(buffer, tail.length());
            tail.copyTo(buffer);
        }

        @Override
        public void writeWithPollingHeader(OutputStream out, ConnectionInfo connectionInfo) throws IOException {
            super.writeWithPollingHeader(out, connectionInfo);
            EncodedDataCodec.writeInt32(out, tail.length());
            tail.copyTo(out);
        }

        @Override
        public IBytes getBody() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            // Only the head carries the conversation id, so the description is built from the head
            // alone and never touches the overridden getBody.
            return toString(super.getBody());
        }
    }

    /**
     * An extension of {@link ServiceResponseMessage} for received service errors.
     *
     */
    private static final class ServiceErrorMessage extends ServiceResponseMessage {

        private ServiceErrorMessage(IBytes data) {
            super(data);
        }

        @Override
        public byte getMessageType() {
            return MessageTypes.SERVICE_ERROR;
        }
    }

    /**
     * An extension of {@link ServiceMessage} for received service responses when using protocol 9.
     *
     */
    private static final class Protocol9ServiceResponseMessage extends ServiceMessage {

        private Protocol9ServiceResponseMessage(IBytes data) {
            super(data);
        }

        @Override
        public byte getMessageType() {
            return MessageTypes.PROTOCOL_9_SERVICE_RESPONSE;
        }
    }

    /**
     * An extension of {@link ServiceMessage} for received service errors when using protocol 9.
     *
     */
    private static final class Protocol9ErrorMessage extends ServiceMessage {

        private Protocol9ErrorMessage(IBytes data) {
            super(data);
        }

        @Override
        public byte getMessageType() {
            return MessageTypes.PROTOCOL_9_SERVICE_ERROR;
        }
    }
}
