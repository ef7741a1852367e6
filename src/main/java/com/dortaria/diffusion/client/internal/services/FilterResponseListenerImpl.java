/*
 * Sends a request to every session matching a filter and passes each session's reply to a
 * FilteredRequestCallback. sendFilterRequest opens a conversation handled by FilterResponseHandler
 * and sends the serialised request. When the send completes, it feeds the server's count-or-errors
 * result, or null on failure, into that conversation. Per-session FilterResponse commands arrive
 * through FilterResponseResultReceiver, which routes them to the conversation named in their
 * context. The handler counts responses and finishes once the count reaches the total the server
 * reported, since the total and the responses may arrive in either order.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.IncompatibleDatatypeException;
import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.conversation.ResponseHandler;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Response listener.
 *
 */
@Immutable
public final class FilterResponseListenerImpl extends AbstractRegistration implements FilterResponseListener {

    private final InternalSession session;
    /**
     * This looks up the data type for each request class, which serialises the request and is sent
     * along so receivers can decode it.
     */
    private final DataTypes dataTypes;
    private static final Logger LOG = I18nLogger.getLogger(FilterResponseListenerImpl.class);

    /**
     * Constructor.
     * @param session the session
     * @param dataTypes the data types
     * @param services service map for the session
     */
    public FilterResponseListenerImpl(
            final InternalSession session,
            final DataTypes dataTypes,
            final MutableServiceRegistry services) {

        super(session);
        // The receiver is registered at construction, so FilterResponse commands for any
        // conversation opened later can be routed.
        services.add(StandardServices.FILTER_RESPONSE, new FilterResponseResultReceiver());
        this.session = session;
        this.dataTypes = dataTypes;
    }

    @Override
    public <T, R>
    CompletableFuture<CountOrParserErrors> sendFilterRequest(
            final String filter,
            final String path,
            final T request,
            final Class<T> requestType,
            final Class<R> responseType,
            final Messaging.FilteredRequestCallback<? super R> callback) {

        final DataType<T> requestDataType = dataTypes.getByClass(requestType);
        final ConversationSet conversationSet = session.getConversations();
        final ServiceReference<MessagingClientFilterSendRequest, CountOrParserErrors> sender =
            session.getServiceLocator().obtainService(StandardServices.MESSAGING_FILTER_SENDER);
        // The conversation is opened before sending because its id travels in the request and is
        // how replies find this handler.
        final ConversationId cid = conversationSet.newConversation(new FilterResponseHandler<>(callback, responseType));
        final MessagingClientFilterSendRequest filterRequest =
            new MessagingClientFilterSendRequest(
                cid,
                filter,
                path,
                requestDataType,
                IBytes.toIBytes(requestDataType.toBytes(request)));

        // The returned future completes like the send itself, so the caller sees the count, the
        // parser errors or the exception. On failure null is fed to the handler, which ends the
        // conversation. respondIfPresent does nothing if the conversation has already finished.
        return sender.sendCommand(filterRequest).whenComplete(
            (result, ex) -> conversationSet.respondIfPresent(cid, ex == null ? result : null));
    }

    /**
     * Callback for processing filter responses.
     * @param <R> the expected response type
     */
    @NotThreadSafe
    private static final class FilterResponseHandler<R> implements ResponseHandler {
        private final Messaging.FilteredRequestCallback<? super R> callback;
        private final Class<R> responseType;
        /**
         * -1 means the server has not yet reported how many sessions matched; counter counts
         * FilterResponses received so far.
         */
        private int expected = -1;
        private int counter;

        private FilterResponseHandler(final Messaging.FilteredRequestCallback<? super R> callback,
                final Class<R> responseType) {
            this.callback = callback;
            this.responseType = responseType;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean onResponse(final ConversationId cid, final Object result) {
            // A null result comes from a failed send, and returning true ends the conversation at
            // once.
            if (result == null) {
                return true;
            } else if (result instanceof FilterResponse) {
                // The counter is incremented before handling, so isDone includes the response just
                // processed.
                counter++;
                return onFilterResponse((FilterResponse) result);
            } else {
                assert result instanceof CountOrParserErrors;
                return onCountOrParserErrorsResponse((CountOrParserErrors) result);
            }
        }

        /**
         * Discard is not passed on to the callback; failures reach the caller only through the
         * future from sendFilterRequest.
         */
        @Override
        public void onDiscard(final ConversationId cid, final Throwable reason) {
            // This method intentionally left empty.
        }

        private boolean onCountOrParserErrorsResponse(final CountOrParserErrors response) {
            // With parser errors no responses will follow, so the conversation finishes
            // immediately.
            if (!response.getErrors().isEmpty()) {
                return true;
            } else {
                // If the count is 3 and 3 responses have already arrived, isDone is true; if only
                // 1 has arrived, the handler waits for two more.
                expected = response.getCount();
                return isDone();
            }
        }

        private boolean onFilterResponse(final FilterResponse response) {
            final SessionId sessionId = response.getSessionId();
            final MessagingResponse messagingResponse = response.getResponse();
            final ErrorReason errorReason = response.getErrorReason();
            // An error reported for one session goes to the callback but still counts toward the
            // expected total.
            if (errorReason != null) {
                callback.onResponseError(
                        sessionId,
                        ErrorReasonException.toApiException(errorReason, errorReason.getDescription()));
            } else {
                final DataType<?> responseDataType = messagingResponse.getDataType();
                // Checking canReadAs first means an incompatible type is reported as
                // IncompatibleDatatypeException instead of failing inside readAs.
                if (responseDataType.canReadAs(responseType)) {
                    final R responseData;
                    try {
                        responseData = responseDataType.readAs(responseType, messagingResponse.getResponse());
                    } catch (InvalidDataException ex) {
                        callback.onResponseError(sessionId, ex);
                        return isDone();
                    }

                    try {
                        callback.onResponse(sessionId, responseData);
                    } catch (final Exception e) {
                        LOG.error("MESSAGING_FILTER_EXCEPTION", callback, e);
                    }
                } else {
                    callback.onResponseError(
                            sessionId,
                            new IncompatibleDatatypeException(
                                    "The server sent a " + responseDataType
                                    + " which cannot be read as a " + responseType));
                }
            }

            return isDone();
        }

        private boolean isDone() {
            // Without the -1 check, any counter value would satisfy counter >= -1 before the total
            // is known, ending the conversation too early.
            return counter >= expected && expected != -1;
        }
    }

    /**
     * Filter response callback receiver.
     */
    private static final class FilterResponseResultReceiver
            extends AbstractCommandService<FilterResponse, Void, InternalSession> {
        @Override
        protected void safeOnRequest(
                final InternalSession session,
                final FilterResponse response,
                final CommandService.ServiceCallback<Void> callback) throws NoSuchConversationException {
            // If the conversation has already finished, respond throws
            // NoSuchConversationException, which propagates out of safeOnRequest.
            session.getConversations().respond(response.getContext(), response);
        }
    }
}
