/*
 * Implements both the client messaging API and the control messaging API over one set of services.
 * Requests to a path go out through one service reference and requests to a single session through
 * another. Each request is serialized with the DataType registered for the request class, and each
 * reply is decoded with the DataType carried in the response. Request streams live in a registry
 * that is emptied when the session closes, while handler registration and filtered sends are
 * handed to the registration and filter-response collaborators. The control-style overloads wrap
 * their handler or callback in adapters and pass them to the messaging-style overloads, so both
 * APIs share one code path.
 */
package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.client.features.control.topics.MessagingControl;
import com.dortaria.diffusion.client.internal.services.FilterResponseListener;
import com.dortaria.diffusion.client.internal.services.RequestReceiverRegistration;
import com.dortaria.diffusion.client.internal.session.ClosedSessionListener;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.streams.RequestStreamRegistry;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Implementation of the {@link Messaging} and {@link MessagingControl} features.
 *
 */
public class MessagingImpl extends AbstractFeature implements Messaging, MessagingControl {

    /**
     * Holds the request streams set per path; shared with the closed-session listener registered
     * in the constructor, which discards all of them.
     */
    private final RequestStreamRegistry requestStreamRegistry;
    /**
     * Looks up the DataType used to serialize outgoing requests by their Java class.
     */
    private final DataTypes dataTypes;
    private final RequestReceiverRegistration requestReceiverRegistration;
    private final FilterResponseListener filterResponseListener;
    /**
     * Service for requests sent to a path, as opposed to requestSender, which targets one session
     * by its id.
     */
    private final ServiceReference<MessagingSendRequest, MessagingResponse> messagingSendService;
    private final ServiceReference<MessagingClientSendRequest, MessagingResponse> requestSender;


    /**
     * Constructor.
     *
     * @param session the owning session
     * @param internalSession the internal session
     * @param dataTypes the available {@link DataType}s for these services
     * @param requestStreamRegistry the registry of request streams
     * @param requestReceiverRegistration the registration for the request receiver
     * @param filterResponseListener the listener for responses to filtered requests
     */
    public MessagingImpl(Session session, InternalSession internalSession, DataTypes dataTypes,
        RequestStreamRegistry requestStreamRegistry, RequestReceiverRegistration requestReceiverRegistration,
        FilterResponseListener filterResponseListener) {

        super(session, internalSession);

        this.requestStreamRegistry = requestStreamRegistry;
        this.dataTypes = dataTypes;
        this.requestReceiverRegistration = requestReceiverRegistration;
        this.filterResponseListener = filterResponseListener;
        // Both service references are obtained once here from the internal session's service
        // locator and reused by every send.
        this.messagingSendService = internalSession.getServiceLocator().obtainService(StandardServices.MESSAGING_SEND);
        this.requestSender = internalSession.getServiceLocator().obtainService(
                StandardServices.MESSAGING_RECEIVER_SERVER);

        // Clears every registered request stream when the session closes, so streams do not
        // outlive the session that held them.
        internalSession.addListener(new ClosedSessionListener() {

            @Override
            public void onClosed() {
                MessagingImpl.this.requestStreamRegistry.discardAll();
            }
        });
    }


    @Override
    public <T, R> CompletableFuture<R> sendRequest(String path, T request, Class<T> requestType, Class<R> responseType) {

        // The request class picks the DataType that turns the request into bytes; the response
        // class is only checked here and used later to decode. A null path, request type or
        // response type throws NullPointerException before anything is sent.
        DataType<T> requestDataType = dataTypes.getByClass(Objects.requireNonNull(requestType, "request type is null"));
        Objects.requireNonNull(responseType, "response type is null");

        MessagingSendRequest sendRequest = new MessagingSendRequest(Objects.requireNonNull(path, "path is null"),
                requestDataType,
            IBytes.toIBytes(requestDataType.toBytes(request)));
        // The reply is read as responseType using the DataType carried in the response rather than
        // the request's DataType; a failed send completes the returned future exceptionally, since
        // thenApply passes failures through.
        return messagingSendService.sendCommand(sendRequest)
            .thenApply(response -> response.getDataType().readAs(responseType, response.getResponse()));
    }

    @Override
    public <T, R> Messaging.RequestStream<?, ?> setRequestStream(
        String path,
        Class<? extends T> requestType,
        Class<? super R> responseType,
        Messaging.RequestStream<T, R> requestStream) {

        // Every argument is null-checked before the registry is touched, and the method returns
        // whatever the registry returns for this path.
        return requestStreamRegistry.add(
            Objects.requireNonNull(path, "path is null"),
            Objects.requireNonNull(requestType, "request type is null"),
            Objects.requireNonNull(responseType, "response type is null"),
            Objects.requireNonNull(requestStream, "stream is null"));
    }

    @Override
    public Messaging.RequestStream<?, ?> removeRequestStream(String path) {
        return requestStreamRegistry.remove(Objects.requireNonNull(path, "path is null"));
    }

    @Override
    public <T, R> CompletableFuture<Registration> addRequestHandler(
        String path,
        Class<? extends T> requestType,
        Class<? super R> responseType,
        Messaging.RequestHandler<T, R> handler,
        String... sessionProperties) {

        // The varargs array is wrapped with Arrays.asList, a fixed-size list view of it, so
        // passing no names gives an empty list. The identity function only retypes the
        // registration future as a CompletableFuture<Registration>.
        return requestReceiverRegistration.registerRequestReceiver(
            Objects.requireNonNull(path, "path is null"),
            Objects.requireNonNull(requestType, "request type is null"),
            Objects.requireNonNull(responseType, "response type is null"),
            Objects.requireNonNull(handler, "request handler is null"),
            Arrays.asList(sessionProperties)).thenApply(Functions.<Registration>identity());
    }


    @Override
    public <T, R> CompletableFuture<R> sendRequest(
        SessionId sessionId,
        String path,
        T request,
        Class<T> requestType,
        Class<R> responseType) {

        DataType<T> requestDataType = dataTypes.getByClass(Objects.requireNonNull(requestType, "request type is null"));
        Objects.requireNonNull(responseType, "response type is null");

        // The SessionId is cast to InternalSessionId before the null check, so an id of any other
        // implementation fails with ClassCastException while a null id reaches requireNonNull and
        // fails there.
        MessagingClientSendRequest sendRequest = new MessagingClientSendRequest(
            Objects.requireNonNull((InternalSessionId)sessionId, "sessionId is null"),
            Objects.requireNonNull(path, "path is null"),
            requestDataType,
            IBytes.toIBytes(requestDataType.toBytes(request)));
        // Decodes the same way as the path-based sendRequest: the response's own DataType reads
        // the bytes as responseType.
        return requestSender.sendCommand(sendRequest)
            .thenApply(response -> response.getDataType().readAs(responseType, response.getResponse()));

    }


    @Override
    public <T, R> CompletableFuture<Integer> sendRequestToFilter(
        String filter,
        String path,
        T request,
        Class<T> requestType,
        Class<R> responseType,
        Messaging.FilteredRequestCallback<? super R> callback) throws SessionClosedException {

        // The request value is passed through without a null check; serializing and sending are
        // left to the filter-response listener, and its CountOrParserErrors result becomes the
        // Integer result through getCountChecked.
        return filterResponseListener.sendFilterRequest(
            Objects.requireNonNull(filter, "session filter is null"),
            Objects.requireNonNull(path, "path is null"),
            request,
            Objects.requireNonNull(requestType, "request type is null"),
            Objects.requireNonNull(responseType, "response type is null"),
            Objects.requireNonNull(callback, "callback is null")).thenApply(CountOrParserErrors::getCountChecked);
    }


    @Override
    public <T, R> CompletableFuture<Registration> addRequestHandler(
        String path,
        Class<? extends T> requestType,
        Class<? super R> responseType,
        MessagingControl.RequestHandler<T, R> handler,
        String... sessionProperties) {

        // The adapter is a Messaging.RequestHandler, so this call resolves to the other
        // addRequestHandler overload rather than recursing into this one.
        return addRequestHandler(path, requestType, responseType, new RequestHandlerAdapter<>(handler), sessionProperties);
    }


    @Override
    public <T, R> CompletableFuture<Integer> sendRequestToFilter(
        String filter,
        String path,
        T request,
        Class<T> requestType,
        Class<R> responseType,
        MessagingControl.FilteredRequestCallback<? super R> callback) {

        // CallbackAdapter is a Messaging.FilteredRequestCallback, so the call resolves to the
        // Messaging overload; since this overload declares no SessionClosedException, that
        // exception must be unchecked for this call to compile.
        return sendRequestToFilter(filter, path, request, requestType, responseType, new CallbackAdapter<>(callback));
    }


    /**
     * Presents a control-style request handler as a messaging-style one so that it can use the
     * shared registration path; close and error events are forwarded unchanged.
     */
    static final class RequestHandlerAdapter<T, R> implements Messaging.RequestHandler<T, R> {

        private final MessagingControl.RequestHandler<T, R> handler;


        RequestHandlerAdapter(MessagingControl.RequestHandler<T, R> handler) {
            this.handler = Objects.requireNonNull(handler, "handler is null");
        }


        @Override
        public void onRequest(T request, RequestContext context, Responder<R> responder) {

            // New context and responder adapters are made for every request, because each context
            // and responder belongs to that one request.
            handler.onRequest(request, new RequestContextAdapter(context), new ResponderAdapter<>(responder));
        }


        @Override
        public void onClose() {
            handler.onClose();
        }


        @Override
        public void onError(ErrorReason errorReason) {
            handler.onError(errorReason);
        }


        /**
         * Exposes the messaging request context through the control interface, forwarding each of
         * its three getters unchanged.
         */
        static final class RequestContextAdapter implements MessagingControl.RequestHandler.RequestContext {

            private final Messaging.RequestHandler.RequestContext context;


            RequestContextAdapter(Messaging.RequestHandler.RequestContext context) {
                this.context = Objects.requireNonNull(context, "context is null");
            }


            @Override
            public SessionId getSessionId() {
                return context.getSessionId();
            }


            @Override
            public String getPath() {
                return context.getPath();
            }


            @Override
            public Map<String, String> getSessionProperties() {
                return context.getSessionProperties();
            }
        }


        /**
         * Lets a control handler answer or reject through the messaging responder it wraps.
         */
        static final class ResponderAdapter<R> implements MessagingControl.RequestHandler.Responder<R> {

            private final Messaging.RequestHandler.Responder<R> responder;


            ResponderAdapter(Messaging.RequestHandler.Responder<R> responder) {
                this.responder = Objects.requireNonNull(responder, "responder is null");
            }


            @Override
            public void respond(Object response) {
                // The cast to R is unchecked under erasure, so no type check happens here; the
                // object reaches the messaging responder as given.
                responder.respond((R)response);
            }


            @Override
            public void reject(String message) {
                responder.reject(message);
            }
        }
    }


    /**
     * Presents a control-style filtered-request callback as the messaging-style one, forwarding
     * each of its four events unchanged to the wrapped callback.
     */
    static final class CallbackAdapter<R> implements Messaging.FilteredRequestCallback<R> {

        private final MessagingControl.FilteredRequestCallback<R> callback;


        CallbackAdapter(MessagingControl.FilteredRequestCallback<R> callback) {
            this.callback = Objects.requireNonNull(callback, "callback is null");
        }


        @Override
        public void onResponse(SessionId sessionId, R response) {
            callback.onResponse(sessionId, response);
        }


        @Override
        public void onResponseError(SessionId sessionId, Throwable throwable) {
            callback.onResponseError(sessionId, throwable);
        }


        @Override
        public void onClose() {
            callback.onClose();
        }


        @Override
        public void onError(ErrorReason errorReason) {
            callback.onError(errorReason);
        }
    }

}
