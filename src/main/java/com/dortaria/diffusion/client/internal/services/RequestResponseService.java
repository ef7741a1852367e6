/*
 * Delivers requests sent to this session to the request stream registered for their path, and
 * carries the stream's answer back through the command callback. onRequest unpacks the path, data
 * type and payload. The registry picks the stream, and its entry supplies the request class, the
 * response data type and the stream itself. The payload is decoded to the stream's type and passed
 * on with a responder that encodes replies using the registered response data type. Each of the
 * handled failures ends in callback.fail with its own ErrorReason.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.streams.RequestStreamParameters;
import com.dortaria.diffusion.client.internal.streams.RequestStreamRegistry;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;

/**
 * Service that delivers received requests to the registered request streams.
 */
public final class RequestResponseService
        implements CommandService<MessagingSendRequest, MessagingResponse, InternalSession> {

    private static final I18nLogger LOG = I18nLogger.getLogger(RequestResponseService.class);
    /**
     * The only state, consulted on every request to find the stream for a path.
     */
    private final RequestStreamRegistry registry;

    /**
     * Constructor.
     */
    public RequestResponseService(RequestStreamRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void onRequest(
            InternalSession session,
            MessagingSendRequest request,
            CommandService.ServiceCallback<MessagingResponse> callback) {

        onRequestReceivedInternal(callback, session, request.getPath(), request.getDataType(), request.getRequest());
    }

    /**
     * Generic in T and R, so the request class, response type and stream taken from one registry
     * entry stay type-linked with no casts at each use.
     */
    private <T, R> void onRequestReceivedInternal(
            CommandService.ServiceCallback<MessagingResponse> callback,
            InternalSession session,
            String path,
            DataType<?> dataType,
            IBytes request) {

        // Null means no stream is registered for this path; when several streams could match, the
        // registry decides which one is returned.
        final RequestStreamParameters<T, R> value = registry.getStreamToNotify(path);
        if (value == null) {
            LOG.debug("There are no request streams registered to path {}", path);
            // UNHANDLED_MESSAGE tells the requester that this session accepts nothing on the path;
            // the text includes the session ID and the path in quotes.
            callback.fail(
                    ErrorReason.UNHANDLED_MESSAGE,
                    "Session " + session.getSessionId() + " has no registered streams for message sent to path '"
                            + path + "'");
            return;
        }

        final Class<? extends T> requestType = value.getRequestType();
        final DataType<? super R> responseDataType = value.getResponseDataType();
        final Messaging.RequestStream<T, R> requestStream = value.getRequestStream();

        final Messaging.RequestStream.Responder<R> responder = new ResponderImpl<>(callback, responseDataType);

        // Checking canReadAs first separates the two failures: an incompatible type gives
        // INCOMPATIBLE_DATATYPE logged at debug, while a compatible type with bad bytes gives
        // INVALID_DATA logged at error.
        if (dataType.canReadAs(requestType)) {
            final T requestData;
            try {
                requestData = dataType.readAs(requestType, request);
            }
            catch (InvalidDataException ex) {
                final I18nLogger.Translation translation = I18nUtils.formatMessage(
                        "MESSAGING_REQUEST_CANNOT_CONVERT_VALUE",
                        requestType,
                        path,
                        requestStream);
                LOG.error(translation, ex);
                callback.fail(ErrorReason.INVALID_DATA, translation.getText());
                return;
            }

            // Exceptions from user code are caught and turned into a CALLBACK_EXCEPTION failure
            // carrying the exception's message, instead of escaping from onRequest.
            try {
                requestStream.onRequest(path, requestData, responder);
            }
            catch (RuntimeException ex) {
                LOG.error("MESSAGING_REQUEST_EXCEPTION", ex);
                callback.fail(ErrorReason.CALLBACK_EXCEPTION, ex.getMessage());
            }
        }
        else {
            final I18nLogger.Translation translation = I18nUtils.formatMessage(
                    "MESSAGING_REQUEST_INCOMPATIBLE", dataType, path, requestStream);
            LOG.debug(translation);
            callback.fail(ErrorReason.INCOMPATIBLE_DATATYPE, translation.getText());
        }
    }

    /**
     * Implementation of {@link Messaging.RequestStream.Responder}.
     */
    private static final class ResponderImpl<R> implements Messaging.RequestStream.Responder<R> {

        private final CommandService.ServiceCallback<MessagingResponse> callback;
        private final DataType<? super R> responseDataType;

        private ResponderImpl(
                CommandService.ServiceCallback<MessagingResponse> callback,
                DataType<? super R> responseDataType) {
            this.callback = callback;
            this.responseDataType = responseDataType;
        }

        @Override
        public void respond(R response) {
            // Uses the same encoding as the request handler's responder: the bytes are sent
            // together with the data type that produced them.
            final IBytes responseData = IBytes.toIBytes(responseDataType.toBytes(response));
            final MessagingResponse messagingResponse = new MessagingResponse(responseDataType, responseData);
            callback.respond(messagingResponse);
        }

        @Override
        public void reject(String message) {
            callback.fail(ErrorReasonException.REJECTED_REQUEST, message);
        }
    }
}
