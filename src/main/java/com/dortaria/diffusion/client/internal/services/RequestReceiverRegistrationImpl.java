/*
 * Registers request handlers with the server for a topic path and delivers the requests the server
 * forwards to them. The constructor installs one RequestReceiverService under the messaging
 * receiver client service. Registering a handler opens a conversation bound to a
 * RequestReceiverAdapter, then sends a control registration that carries that conversation's ID.
 * Each forwarded request reaches the service, which pairs it with its callback in a Response and
 * passes it through the session's conversations to the matching adapter. The adapter decodes the
 * request bytes to the handler's request type and gives the handler a responder that encodes
 * replies with the response data type resolved at registration.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link RequestReceiverRegistration}.
 */
@Immutable
public final class RequestReceiverRegistrationImpl extends AbstractRegistration implements RequestReceiverRegistration {

    /**
     * Used only at registration time, to resolve the declared response class into the data type
     * that every reply from that handler will be encoded with.
     */
    private final DataTypes dataTypes;

    /**
     * Constructor.
     */
    public RequestReceiverRegistrationImpl(
            DataTypes dataTypes,
            InternalSession session,
            MutableServiceRegistry services) {

        super(session);
        this.dataTypes = dataTypes;

        // Adding the service in the constructor means a second instance cannot share one registry:
        // with ServiceRegistryImpl, a second add for the same service ID throws
        // IllegalStateException.
        services.add(StandardServices.MESSAGING_RECEIVER_CLIENT, new RequestReceiverService());
    }

    @Override
    public <T, R> CompletableFuture<Registration> registerRequestReceiver(
            String topicPath,
            Class<? extends T> requestType,
            Class<? super R> responseType,
            Messaging.RequestHandler<T, R> requestHandler,
            List<String> sessionProperties) {

        // Looked up once per registration rather than per reply, so replies are encoded by the
        // declared response class and not by the runtime class of each response object.
        final DataType<? super R> responseDataType = this.dataTypes.getByClass(responseType);

        // Handed to the adapter's base class, which deals with the registration outcome; this
        // method returns it without waiting for the server.
        final WaitProtectedCompletableFuture<Registration> result = new WaitProtectedCompletableFuture<>();

        // Uses the default control group and passes the caller's list of session property names
        // along with the topic path.
        registerHandler(
                new MessageReceiverControlRegistrationParameters(
                        StandardServices.MESSAGING_RECEIVER_CLIENT,
                        ControlGroup.DEFAULT,
                        topicPath,
                        sessionProperties),
                new RequestReceiverAdapter<>(result, requestType, responseDataType, requestHandler));

        return result;
    }

    private void registerHandler(
            MessageReceiverControlRegistrationParameters parameters,
            HandlerAdapter<Response> apiAdapter) {

        final InternalSession session = getInternalSession();

        final ServiceReference<
                MessageReceiverControlRegistrationRequest, Void> registration =
                session.getServiceLocator().obtainService(
                        StandardServices.MESSAGING_RECEIVER_CONTROL_REGISTRATION);

        final ServiceReference<
                MessageReceiverControlRegistrationParameters, Void> deregistration =
                session.getServiceLocator().obtainService(
                        StandardServices.MESSAGING_RECEIVER_CONTROL_DEREGISTRATION);

        // The conversation must exist before the registration is sent, because its ID is embedded
        // in the request. The lambda ignores its argument and sends the deregistration command
        // with the very same parameters object that was registered.
        final ConversationId cid = createConversation(apiAdapter, ignored -> deregistration.sendCommand(parameters));

        // The reply is handled by a callback tied to the same conversation ID, which links the
        // server's answer back to this handler's conversation.
        registration.sendCommand(
                new MessageReceiverControlRegistrationRequest(parameters, cid),
                new RegistrationReferenceCallback(cid));
    }

    /**
     * Implementation of the request receiver service.
     */
    private static class RequestReceiverService
            extends AbstractCommandService<
                    MessagingClientForwardSendRequest,
                    MessagingResponse,
                    InternalSession> {

        /**
         * Runs for every forwarded request and only routes it. The request's context names the
         * conversation opened by registerHandler. Wrapping the request with its callback in a
         * Response lets the adapter answer it later. NoSuchConversationException propagates when
         * no conversation matches.
         */
        @Override
        protected void safeOnRequest(
                InternalSession session,
                MessagingClientForwardSendRequest request,
                CommandService.ServiceCallback<MessagingResponse> callback) throws NoSuchConversationException {

            session.getConversations().respond(request.getContext(), new Response(request, callback));
        }
    }

    /**
     * Implementation of {@link Messaging.RequestHandler.Responder}.
     */
    private static final class ResponderImpl<R> implements Messaging.RequestHandler.Responder<R> {

        private final CommandService.ServiceCallback<MessagingResponse> callback;
        /**
         * The data type resolved from the registered response class; it both encodes the reply and
         * is sent with it.
         */
        private final DataType<? super R> responseDataType;

        private ResponderImpl(
                CommandService.ServiceCallback<MessagingResponse> callback,
                DataType<? super R> responseDataType) {
            this.callback = callback;
            this.responseDataType = responseDataType;
        }

        @Override
        public void respond(R response) {
            // The bytes are produced by the registration's data type, and that same type goes into
            // the MessagingResponse so the receiver knows how the bytes were written.
            final IBytes responseData = IBytes.toIBytes(responseDataType.toBytes(response));
            final MessagingResponse messagingResponse = new MessagingResponse(responseDataType, responseData);
            callback.respond(messagingResponse);
        }

        @Override
        public void reject(String message) {
            // A rejection is not a response: it fails the callback with the REJECTED_REQUEST
            // reason and the handler's message.
            callback.fail(ErrorReasonException.REJECTED_REQUEST, message);
        }
    }

    /**
     * Implementation of {@link Messaging.RequestHandler.RequestContext}.
     */
    private static final class RequestContextImpl implements Messaging.RequestHandler.RequestContext {

        private final SessionId sessionId;
        private final String path;
        private final Map<String, String> sessionProperties;

        RequestContextImpl(SessionId sessionId, String path, Map<String, String> sessionProperties) {
            this.sessionId = sessionId;
            this.path = path;
            this.sessionProperties = sessionProperties;
        }

        @Override
        public SessionId getSessionId() {
            return sessionId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public Map<String, String> getSessionProperties() {
            // Builds a read-only view on each call; it wraps the map given to the constructor
            // without copying it.
            return Collections.unmodifiableMap(sessionProperties);
        }
    }

    /**
     * Handler adapter for request receivers.
     */
    private static final class RequestReceiverAdapter<T, R> extends AbstractHandlerAdapter<Response> {

        private static final I18nLogger LOG = I18nLogger.getLogger(RequestReceiverAdapter.class);

        private final Class<? extends T> requestType;
        private final DataType<? super R> responseDataType;
        private final Messaging.RequestHandler<T, R> requestHandler;

        private RequestReceiverAdapter(
                WaitProtectedCompletableFuture<Registration> registrationFuture,
                Class<? extends T> requestType,
                DataType<? super R> responseDataType,
                Messaging.RequestHandler<T, R> requestHandler) {

            super(registrationFuture);
            this.requestType = requestType;
            this.responseDataType = responseDataType;
            this.requestHandler = requestHandler;
        }

        /**
         * Decodes one request and dispatches it, with three outcomes. If the sender's data type
         * cannot be read as the handler's request type, the callback fails with
         * INCOMPATIBLE_DATATYPE and the handler is never called. If reading throws
         * InvalidDataException, the callback fails with INVALID_DATA. Otherwise the handler
         * receives the value, a context and a responder, and answering is left to it.
         */
        @Override
        public void respondToHandler(Response response) {
            final MessagingClientForwardSendRequest req = response.getRequest();
            final CommandService.ServiceCallback<MessagingResponse> callback = response.getCallback();
            final Messaging.RequestHandler.Responder<R> responder = new ResponderImpl<>(callback, responseDataType);
            // This is the data type the sender attached to the request, not the response data type
            // held by the adapter.
            final DataType<?> dataType = req.getDataType();
            if (dataType.canReadAs(requestType)) {
                final T requestData;
                try {
                    requestData = dataType.readAs(requestType, req.getRequest());
                }
                catch (InvalidDataException ex) {
                    final I18nLogger.Translation translation = I18nUtils.formatMessage(
                            "MESSAGING_REQUEST_CANNOT_CONVERT_VALUE",
                            requestType,
                            req.getPath(),
                            requestHandler);
                    // Logged at error level with the exception, while the incompatible case below
                    // logs only at debug; in both cases the same translated text goes back to the
                    // requester.
                    LOG.error(translation, ex);
                    callback.fail(ErrorReason.INVALID_DATA, translation.getText());
                    return;
                }

                // Unlike RequestResponseService, this code catches no RuntimeException thrown by
                // the handler, so such an exception leaves respondToHandler.
                requestHandler.onRequest(
                        requestData,
                        new RequestContextImpl(req.getSessionId(), req.getPath(), req.getSessionProperties()),
                        responder);
            }
            else {
                final I18nLogger.Translation translation = I18nUtils.formatMessage(
                        "MESSAGING_REQUEST_INCOMPATIBLE", dataType, req.getPath(), requestHandler);
                LOG.debug(translation);
                callback.fail(ErrorReason.INCOMPATIBLE_DATATYPE, translation.getText());
            }
        }

        @Override
        public void closeHandler() {
            // Only forwards closure to the user's handler.
            requestHandler.onClose();
        }

        @Override
        protected void reportPostRegistrationError(Throwable reason) {
            // Converts the local exception into an ErrorReason, because the handler's onError
            // takes a reason rather than a Throwable.
            requestHandler.onError(ErrorReasonException.localExceptionToErrorReason(reason));
        }
    }

    /**
     * Request and callback signature.
     */
    private static final class Response extends ServiceCallbackResponse<MessagingResponse> {

        /**
         * Kept beside the callback held by the base class, so the adapter can both read the
         * forwarded request and answer it.
         */
        private final MessagingClientForwardSendRequest request;

        Response(MessagingClientForwardSendRequest request, CommandService.ServiceCallback<MessagingResponse> callback) {
            super(callback);
            this.request = request;
        }

        MessagingClientForwardSendRequest getRequest() {
            return request;
        }

    }

}
