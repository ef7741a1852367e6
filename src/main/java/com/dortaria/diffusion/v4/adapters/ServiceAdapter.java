/*
 * Handles service messages on an inbound session: requests are routed to a registered
 * CommandService, while responses and errors go to the session's conversation set. For a request,
 * the service id selects the service and its definition, the definition picks serialisers for the
 * client type and protocol byte, and the InboundServiceContext runs the request with a callback
 * that sends the one reply. The adapter itself keeps no per-session state; protocol version,
 * client type and conversations are fetched from the context on each use.
 */
package com.dortaria.diffusion.v4.adapters;

import static com.dortaria.diffusion.command.ErrorReasonException.localExceptionToErrorReason;
import static com.dortaria.diffusion.command.receiver.NullServiceCallback.nullServiceCallback;
import static com.dortaria.diffusion.comms.connection.ProtocolVersion.PROTOCOL_12_VERSION;
import static com.dortaria.diffusion.comms.connection.ProtocolVersion.PROTOCOL_18_VERSION;
import static com.dortaria.diffusion.conversation.ConversationId.ONEWAY_CID;
import static com.dortaria.diffusion.logs.i18n.I18nUtils.formatMessage;
import static com.dortaria.diffusion.message.ServiceMessage.createError;
import static com.dortaria.diffusion.message.ServiceMessage.createProtocol9Error;
import static com.dortaria.diffusion.message.ServiceMessage.createProtocol9Response;
import static com.dortaria.diffusion.message.ServiceMessage.createResponse;
import static com.dortaria.diffusion.message.ServiceMessage.parseConversationId;
import static com.dortaria.diffusion.message.ServiceMessage.parseServiceId;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.receiver.CommandService.ServiceCallback;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.command.services.ServiceRegistry;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageTypes;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.Immutable;

/**
 * Deals with {@link ServiceMessage}s within an inbound session.
 *
 */
public final class ServiceAdapter<E> implements ServiceMessageHandler<E> {

    private static final I18nLogger LOG = I18nLogger.getLogger(ServiceAdapter.class);

    /**
     * An id with no service here is answered with a service-unsupported error, not an exception.
     */
    private final ServiceRegistry<? super E> serviceRegistry;
    private final ServiceDefinitionRegistry serviceDefinitionRegistry;
    private final SerialisationContext serialisationContext;
    /**
     * Supplies each session's protocol version, client type and conversations, runs requests, and
     * is told of each response or error sent.
     */
    private final InboundServiceContext<E> serviceContext;

    public ServiceAdapter(
        ServiceRegistry<? super E> serviceRegistry,
        ServiceDefinitionRegistry serviceDefinitionRegistry,
        SerialisationContext serialisers,
        InboundServiceContext<E> serviceContext) {

        this.serviceRegistry = serviceRegistry;
        this.serviceDefinitionRegistry = serviceDefinitionRegistry;
        this.serialisationContext = serialisers;
        this.serviceContext = serviceContext;
    }

    /**
     * Send an error back to the requestor
     *
     * @param session the remote session
     * @param sender the sender to use
     * @param serviceId the service id
     * @param cid the conversation id
     * @param reason the error reason
     * @param description description of the error
     */
    private void sendError(E session, Sender sender, int serviceId, long cid, ErrorReason reason, String description) {
        LOG.debug("Sending error {}: {} to {} for service {}", reason, description, session, serviceId);

        // From PROTOCOL_18_VERSION the error is keyed by conversation id only; from
        // PROTOCOL_12_VERSION the older layout also carries the service id; below that the same
        // layout is used but the reason is narrowed, so ACCESS_DENIED is kept while, say, a reason
        // outside the two kept ones becomes COMMUNICATION_FAILURE.
        final ProtocolVersion protocolVersion = serviceContext.getProtocolVersion(session);
        final ServiceMessage message;
        if (protocolVersion.isAtLeast(PROTOCOL_18_VERSION)) {
            message = createError(cid, reason, description);
        }
        else if (protocolVersion.isAtLeast(PROTOCOL_12_VERSION)) {
            message = createProtocol9Error(serviceId, cid, reason, description);
        }
        else {
            message = createProtocol9Error(
                serviceId,
                cid,
                toLegacyErrorReason(reason),
                description);
        }
        sender.send(message);
    }

    /**
     * Only ACCESS_DENIED and TOPIC_TREE_REGISTRATION_CONFLICT pass through unchanged; every other
     * reason is reported as COMMUNICATION_FAILURE.
     */
    private static ErrorReason toLegacyErrorReason(ErrorReason reason) {
        if (reason == ErrorReason.ACCESS_DENIED || reason == ErrorReason.TOPIC_TREE_REGISTRATION_CONFLICT) {
            return reason;
        }
        else {
            return ErrorReason.COMMUNICATION_FAILURE;
        }
    }

    @Override
    public void handleServiceMessage(E session, Sender sender, ServiceMessage serviceMessage)
            throws ParseMessageException {

        // The body is one stream, so the parse calls below must run in wire order, leaving only
        // the payload in input for the handler.
        final IBytesInputStream input = serviceMessage.getBody().asInputStream();
        byte messageType = serviceMessage.getMessageType();

        switch (messageType) {

        case MessageTypes.SERVICE_REQUEST:
            // A request header is the service id followed by the conversation id; the remaining
            // bytes are the serialised request.
            final int serviceId = parseServiceId(input);
            final long cid = parseConversationId(input);
            handleRequest(session, sender, serviceContext.getClientType(session), serviceId, cid, input);
            break;

        case MessageTypes.PROTOCOL_9_SERVICE_RESPONSE:
            // The older response and error layouts carry a leading service id, read here only to
            // skip it before falling through to the conversation id.
            parseServiceId(input);
            //$FALL-THROUGH$
        case MessageTypes.SERVICE_RESPONSE:
            handleResponse(session, parseConversationId(input), input);
            break;

        case MessageTypes.PROTOCOL_9_SERVICE_ERROR:
            parseServiceId(input);
            //$FALL-THROUGH$
        case MessageTypes.SERVICE_ERROR:
            handleError(session, parseConversationId(input), input);
            break;

        default:
            // An unknown type is raised as an AssertionError, not a ParseMessageException, so
            // callers catching only the parse exception will not handle it.
            throw new AssertionError("Invalid service message: " + messageType);
        }
    }

    void handleRequest(
        E session,
        Sender sender,
        ClientType clientType,
        int serviceId,
        long cid,
        IBytesInputStream input) {

        // Answering with an error instead of throwing means the requester's conversation still
        // gets a reply.
        final CommandService<?, ?, ? super E> service = serviceRegistry.get(serviceId);
        if (service == null) {
            sendErrorServiceUnsupported(session, sender, serviceId, cid);
            return;
        }
        handleRequest(session, sender, clientType, serviceId, cid, input, service);
    }

    /**
     * Deal with requests.
     *
     * @param serviceId the service id
     * @param cid the cid for the response
     * @param input the request bytes
     * @param service the service that will handle the request
     */
    private <C, R> void handleRequest(
        E session,
        Sender sender,
        ClientType clientType,
        int serviceId,
        long cid,
        IBytesInputStream input,
        CommandService<C, R, ? super E> service) {

        final ProtocolVersion protocolVersion = serviceContext.getProtocolVersion(session);
        final ServiceDefinition<C, R> serviceDefinition = serviceDefinitionRegistry.getService(serviceId);
        final Pair<Serialiser<C>, Serialiser<R>> serialisers = serviceDefinition.serialisersFor(
            serialisationContext, clientType, protocolVersion.asByte());

        // A null pair means the service has no serialisers for this client type and protocol byte,
        // reported the same way as an unknown service id.
        if (serialisers == null) {
            sendErrorServiceUnsupported(session, sender, serviceId, cid);
            return;
        }

        final Serialiser<R> responseSerialiser = serialisers.getSecond();
        final ServiceCallback<R> callback;

        // Below PROTOCOL_12_VERSION every request gets a replying callback, even one whose cid
        // equals ONEWAY_CID; from that version on, the one-way cid means no reply is expected, so
        // the null callback is used, while any other cid still gets a ServiceCallbackImpl.
        if (!protocolVersion.isAtLeast(PROTOCOL_12_VERSION) || cid != ONEWAY_CID.getId()) {
            // Callback where a response is expected.
            callback = new ServiceCallbackImpl<R>(session, sender, serviceId, cid, responseSerialiser);
        }
        else {
            // Protocol 12. A null callback is used instead because this is one-way request.
            callback = nullServiceCallback();
        }

        // A request body that cannot be deserialised is failed through the callback with
        // COMMUNICATION_FAILURE and the exception message.
        try {
            serviceContext.onRequest(
                serviceId,
                serialisers.getFirst(),
                responseSerialiser,
                service,
                session,
                input,
                callback);
        }
        catch (IOException e) {
            LOG.debug("Failed to deserialise service request from {}", session, e);
            callback.fail(ErrorReason.COMMUNICATION_FAILURE, e.getMessage());
        }
    }

    void handleResponse(E session, long cid, InputStream input) {
        // The response is matched to a conversation by its id; the stream is handed over
        // positioned just after the header.
        serviceContext.getConversations(session).respondIfPresent(new ConversationId(cid), input);
    }

    /**
     * Handle an error response for a discarded conversation.
     *
     * @param cid the {@link ConversationId}
     * @param input the error data
     */
    void handleError(E session, long cid, InputStream input) {
        final ConversationId conversationId = new ConversationId(cid);
        ErrorReason errorReason;

        // The error body is an encoded description string followed by a 32-bit reason code, read
        // in that order.
        try {
            final String description = EncodedDataCodec.readString(input);
            final int reasonCode = EncodedDataCodec.readInt32(input);
            errorReason = new ErrorReason(reasonCode, description);
        }
        catch (IOException e) {
            // An unreadable body still discards the conversation, with COMMUNICATION_FAILURE in
            // place of the sent reason.
            errorReason = ErrorReason.COMMUNICATION_FAILURE;
        }

        serviceContext.getConversations(session).discard(
            conversationId,
            new ErrorReasonException(errorReason));
    }

    /**
     * Send an error response that the service is unsupported.
     *
     * @param serviceId the service id
     * @param cid the conversation id to reply to
     */
    private void sendErrorServiceUnsupported(E session, Sender sender, int serviceId, long cid) {
        // The translated text is both logged at warn level and sent as the error description.
        final I18nLogger.Translation translation = formatMessage(
            "COMMAND_ERROR_SERVICE_UNSUPPORTED",
            serviceId,
            session);
        LOG.warn(translation);
        sendError(
            session,
            sender,
            serviceId,
            cid,
            ErrorReason.COMMUNICATION_FAILURE,
            translation.getText());
    }

    /**
     * A handler for service callbacks from a {@link CommandService}.
     *
     */
    @Immutable
    private final class ServiceCallbackImpl<R> extends AtomicBoolean implements ServiceCallback<R> {

        /**
         * Captured per request so a later reply still goes to the right session and conversation;
         * the inherited AtomicBoolean starts false and becomes true on the first respond or fail.
         */
        private final E session;
        private final Sender sender;
        private final int serviceId;
        private final long cid;
        private final Serialiser<R> responseSerialiser;

        ServiceCallbackImpl(
            E session,
            Sender sender,
            int serviceId,
            long cid,
            Serialiser<R> responseSerialiser) {

            this.session = session;
            this.sender = sender;
            this.serviceId = serviceId;
            this.cid = cid;
            this.responseSerialiser = responseSerialiser;
        }

        @Override
        public void respond(R response) {
            // Uses the sender the request arrived with; the overload below lets the service reply
            // through another sender.
            respond(sender, response);
        }

        @Override
        public void respond(Sender s, R response) {
            final ProtocolVersion protocolVersion = serviceContext.getProtocolVersion(session);

            ServiceMessage responseMessage;

            // The message is built before markDone, so a serialiser exception is sent as an error
            // through fail instead, and the flag is set by whichever path runs.
            try {
                responseMessage = protocolVersion.isAtLeast(PROTOCOL_18_VERSION) ?
                    createResponse(cid, responseSerialiser, response) :
                    createProtocol9Response(serviceId, cid, responseSerialiser, response);
            }
            catch (Exception e) {
                fail(s, localExceptionToErrorReason(e), e.getMessage());
                return;
            }

            // Marking done before onResponse and send means a second respond or fail throws
            // IllegalStateException before any second message goes out.
            markDone("respond", response);

            serviceContext.onResponse(serviceId);

            s.send(responseMessage);
        }

        @Override
        public void fail(ErrorReason errorReason, String message) {
            fail(sender, errorReason, message);
        }

        @Override
        public void fail(Sender s, ErrorReason errorReason, String message) {
            // Marking done first makes a late fail throw before onError is called or an error is
            // sent.
            markDone("fail", errorReason);
            // A null or empty message falls back to the reason's own description.
            final String messageOrDefault = message == null || message.isEmpty() ?
                errorReason.getDescription() : message;
            serviceContext.onError(serviceId);
            sendError(session, s, serviceId, cid, errorReason, messageOrDefault);
        }

        private void markDone(String what, Object arg) {
            // Sanity check for badly behaved applications
            if (!compareAndSet(false, true)) {
                throw new IllegalStateException("Can't " + what + " with '" + arg +
                    "' as callback is complete - " + this);
            }
        }

        @Override
        public String toString() {
            return "Callback for request to service=" + serviceId + ", cid=" + cid + " from " + session;
        }
    }
}
