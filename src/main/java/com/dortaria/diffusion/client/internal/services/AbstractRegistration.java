package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.ControlRegistrationRequestImpl;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequest;
import com.dortaria.diffusion.conversation.AbstractResponseHandler;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Base class for server control handler registration.
 *
 */
@Immutable
abstract class AbstractRegistration {
    private static final Logger LOG = I18nLogger.getLogger(AbstractRegistration.class);
    private final InternalSession internalSession;

    AbstractRegistration(final InternalSession internalSession) {
        this.internalSession = internalSession;
    }

    /**
     * @return The {@code InternalSession}.
     */
    protected final InternalSession getInternalSession() {
        return internalSession;
    }

    /**
     * Register the server control handler described by the parameters with the given API adapter.
     * @param parameters the control parameters
     * @param apiAdapter the handler API adapter
     * @param <T> the response type from the control handler
     */
    protected final <T>
    void registerServerControlHandler(final ControlRegistrationParameters parameters,
            final HandlerAdapter<T> apiAdapter) {

        final ServiceReference<ControlRegistrationRequestImpl, Void> registration =
                internalSession.getServiceLocator().obtainService(StandardServices.SERVER_CONTROL_REGISTRATION);
        final ServiceReference<ControlRegistrationParameters, Void> deregistration =
                internalSession.getServiceLocator().obtainService(StandardServices.SERVER_CONTROL_DEREGISTRATION);

        // The conversation is opened before the request is sent, so the request can carry its ID
        // and the server's later requests can be routed back to this handler. Deregistration
        // resends the same parameters.
        final ConversationId cid = createConversation(apiAdapter, x -> deregistration.sendCommand(parameters));

        // On success the conversation is moved to ACTIVE. On failure it is discarded, which
        // reaches the adapter's onError.
        registration.sendCommand(
                new ControlRegistrationRequestImpl(
                        parameters,
                        cid),
                new RegistrationReferenceCallback(cid));
    }

    /**
     * Register the topic control handler described by the parameters with the given API adapter.
     * @param parameters the control parameters
     * @param apiAdapter the handler API adapter
     * @param <T> the response type from the control handler
     */
    protected final <T>
    void registerTopicControlHandler(final TopicControlRegistrationParameters parameters,
            final HandlerAdapter<T> apiAdapter) {

        final ServiceReference<TopicControlRegistrationRequest, Void> registration =
                internalSession.getServiceLocator().obtainService(StandardServices.TOPIC_CONTROL_REGISTRATION);

        final ServiceReference<TopicControlRegistrationParameters, Void> deregistration =
                internalSession.getServiceLocator().obtainService(StandardServices.TOPIC_CONTROL_DEREGISTRATION);

        final ConversationId cid = createConversation(apiAdapter, x -> deregistration.sendCommand(parameters));

        registration.sendCommand(
                new TopicControlRegistrationRequest(
                        parameters,
                        cid),
                new RegistrationReferenceCallback(cid));
    }

    /**
     * Create a new conversation for a control handler.
     * @param apiAdapter the handler API adapter
     * @param deregister a function to return a future to deregister the control handler associated with the conversation
     * @param <T> the response type from the control handler
     * @return A conversation ID.
     */
    protected final <T>
    ConversationId createConversation(final HandlerAdapter<T> apiAdapter,
            final Function<ConversationId, CompletableFuture<Void>> deregister) {
        // ConversationHandler is built from its raw type, so the unchecked warning is suppressed
        // here.
        @SuppressWarnings("unchecked")
        final ConversationHandler<T> handler = new ConversationHandler(apiAdapter, deregister);
        // handler::onOpen builds the registration around the new conversation ID. activateHandler
        // hands that registration out, so onOpen must have run before an ACTIVE response arrives.
        return getInternalSession()
                .getConversations()
                .newConversation(handler::onOpen, handler);
    }

    /**
     * The response callback invoked upon receipt of a response from the server on first successful registration.
     */
    @ThreadSafe
    protected class RegistrationReferenceCallback implements ReferenceCallback<Void> {
        private final ConversationId cid;

        RegistrationReferenceCallback(final ConversationId cid) {
            this.cid = cid;
        }

        @Override
        public final void onResponse(final Void registered) {
            // The conversation may already have been discarded, for example by a session close;
            // the ACTIVE response is then dropped.
            internalSession.getConversations().respondIfPresent(cid, ResponseHandlerState.ACTIVE);
        }

        @Override
        public final void onFailure(Throwable reason) {
            // The state is still REGISTERING here, so onDiscard passes even a
            // SessionClosedException to adapter.onError and the registration fails.
            internalSession.getConversations().discard(cid, reason);
        }
    }

    /**
     * An adapter for invoking the API control handlers.
     *
     * @param <T> the type of the response received by the API callback
     */
    protected interface HandlerAdapter<T> {

        /**
         * Invoked when the handler is <em>first</em> registered to inform the client of the {@code RegisteredHandler}
         * to return to the registration caller.
         *
         * @param handler the registered handler
         */
        void activateHandler(InternalRegistration handler);

        /**
         * Invoked when the server sends a request that should be directed to the API handler.
         * @param response the deserialized response from the server
         */
        void respondToHandler(final T response);

        /**
         * Invoked when the conversation concludes due to a callback to the close handler.
         */
        void closeHandler();

        /**
         * Invoked when the {@code RegisteredHandler} should be removed from the service (and the conversation
         * discarded).
         * @param reason the reason the handler was closed
         */
        void onError(Throwable reason);

        /**
         * Invoked when the session closes and the handler should be invalidated.
         * @param reason the reason the session closed
         */
        void onSessionClosed(Throwable reason);
    }

    /**
     * Convenience abstraction for concrete classes that do not need to handle the session close event differently
     * from the general error case.
     *
     * @param <T> the type of the response received by the API callback
     */
    protected abstract static class AbstractCallbackHandlerAdapter<T> implements HandlerAdapter<T> {

        @Override
        public final void onSessionClosed(final Throwable reason) {
            onError(reason);
        }
    }

    /**
     * Convenience abstraction for removing a control handler when an exception is thrown by client code handling the
     * server request.
     *
     * @param <T> the type of the response received by the API callback
     */
    protected abstract class AbstractLegacyHandlerAdapter<T> implements HandlerAdapter<T> {

        @Override
        public final void onError(final Throwable reason) {
            // Errors go to the session's error handler before the handler is closed. A session
            // close skips the notification and only closes the handler.
            getInternalSession().getErrorHandler().notifyError(new SessionErrorImpl(reason.toString(), reason));
            closeHandler();
        }

        @Override
        public final void onSessionClosed(final Throwable reason) {
            closeHandler();
        }
    }

    /**
     * Convenience abstraction for registered callbacks whose future should be completed on activation.
     *
     * @param <T> the type of the response received by the API callback
     */
    protected abstract static class AbstractHandlerAdapter<T> implements HandlerAdapter<T> {

        private final CompletableFuture<Registration> registrationFuture;

        protected AbstractHandlerAdapter(final WaitProtectedCompletableFuture<Registration> registrationFuture) {
            this.registrationFuture = registrationFuture;
        }

        @Override
        public final void activateHandler(final InternalRegistration registration) {
            registrationFuture.complete(registration);
        }

        @Override
        public final void onError(final Throwable reason) {
            // completeExceptionally returns false once the future has completed, meaning the
            // handler was already active. The error is then reported as a post-registration error
            // instead.
            if (!registrationFuture.completeExceptionally(ErrorReasonException.toApiException(reason))) {
                reportPostRegistrationError(reason);
            }
        }

        @Override
        public final void onSessionClosed(final Throwable reason) {
            // This is reached only after activation, because onDiscard routes a session close
            // during REGISTERING to onError.
            reportPostRegistrationError(reason);
        }

        /**
         * Notify an error that has occurred post registration.
         * @param reason the error that occurred
         */
        protected abstract void reportPostRegistrationError(Throwable reason);
    }

    /**
     * The conversation state.
     */
    protected enum ResponseHandlerState {
        /**
         * The handler is being registered.
         */
        REGISTERING,
        /**
         * The handler is now registered with the server.
         */
        ACTIVE,
        /**
         * The handler is now closed.
         */
        CLOSED
    }

    /**
     * A conversation handler that invokes the specified {@link HandlerAdapter}.
     *
     * @param <T> the response type for the callback
     */
    private final class ConversationHandler<T> extends AbstractResponseHandler<Object> {

        private final HandlerAdapter<T> adapter;
        private final Function<ConversationId, CompletableFuture<Void>> deregister;
        private InternalRegistration registration;
        /**
         * Volatile so that a state written while handling a response is seen by onDiscard if it
         * runs on another thread.
         */
        private volatile ResponseHandlerState state = ResponseHandlerState.REGISTERING;

        @SuppressWarnings("unchecked")
        ConversationHandler(final HandlerAdapter<T> adapter,
                final Function<ConversationId, CompletableFuture<Void>> deregister) {
            super(Object.class);
            this.adapter = adapter;
            this.deregister = deregister;
        }

        void onOpen(final ConversationId cid) {
            registration = new InternalRegistration() {
                @Override
                public ConversationId getConversationId() {
                    return cid;
                }

                @Override
                public CompletableFuture<?> close() {
                    // A successful deregistration sends CLOSED through the conversation, which
                    // calls closeHandler and ends it. A failed one discards the conversation with
                    // that failure.
                    return deregister.apply(cid)
                            .whenComplete((x, reason) -> {
                                final ConversationSet conversations = internalSession.getConversations();
                                if(reason == null) {
                                    conversations.respondIfPresent(cid, ResponseHandlerState.CLOSED);
                                } else {
                                    conversations.discard(cid, reason);
                                }
                            })
                            .thenApply(Functions.identity());
                }
            };
        }

        @Override
        public boolean onTypedResponse(final ConversationId cid, final Object response) {
            // Returning true ends the conversation. An exception from closeHandler is only logged,
            // so the conversation still ends.
            if (response == ResponseHandlerState.CLOSED) {
                try {
                    adapter.closeHandler();
                } catch (final Exception e) {
                    LOG.error("REGISTERED_HANDLER_EXCEPTION", adapter, e);
                }
                state = ResponseHandlerState.CLOSED;
                return true;
            }

            try {
                if (response == ResponseHandlerState.ACTIVE) {
                    // ACTIVE is expected exactly once, while still registering.
                    assert state == ResponseHandlerState.REGISTERING : state;
                    adapter.activateHandler(registration);
                    state = ResponseHandlerState.ACTIVE;
                } else {
                    // Any response other than a state is a server request for the API handler.
                    adapter.respondToHandler((T) response);
                }
            } catch (final Exception e) {
                LOG.error("REGISTERED_HANDLER_EXCEPTION", adapter, e);
                // Discarding with RegisteredHandlerException reaches the adapter's onError through
                // onDiscard. This happens before deregistration is attempted.
                internalSession.getConversations().discard(cid, new RegisteredHandlerException(e));

                // attempt to send a deregister request to the server for this registration
                deregister.apply(cid)
                    .exceptionally(ex -> {
                        LOG.debug("Failed to deregister {} with the server", adapter, ex);
                        return null;
                });

                // Fails the pending server request so it gets an answer even though the handler
                // threw. fail ignores the case where the handler had already responded.
                if (response instanceof ServiceCallbackResponse) {
                    ((ServiceCallbackResponse<?>) response).fail(ErrorReason.CALLBACK_EXCEPTION, e.getMessage());
                }
            }
            // False keeps the conversation open for further server requests.
            return false;
        }

        @Override
        public void onDiscard(final ConversationId cid, final Throwable reason) {
            try {
                // A session close during registration is treated as a registration failure, so the
                // caller's future completes exceptionally rather than being left pending.
                if(state != ResponseHandlerState.REGISTERING && reason instanceof SessionClosedException) {
                    adapter.onSessionClosed(reason);
                } else {
                    adapter.onError(reason);
                }
            } catch (final Exception e) {
                LOG.error("REGISTERED_HANDLER_EXCEPTION", adapter, e);
            }
            // The state becomes CLOSED even if the adapter throws.
            state = ResponseHandlerState.CLOSED;
        }
    }

    /**
     * The base class for API callbacks.
     *
     * @param <T> the response type for the callback
     */
    protected abstract static class ServiceCallbackResponse<T> {
        private final CommandService.ServiceCallback<T> callback;

        ServiceCallbackResponse(final CommandService.ServiceCallback<T> callback) {
            this.callback = callback;
        }

        CommandService.ServiceCallback<T> getCallback() {
            return callback;
        }

        void fail(final ErrorReason errorReason, final String description) {
            try {
                callback.fail(errorReason, description);
            } catch (final IllegalStateException e) {
                // The callback may already have been answered, for example when the handler
                // responded and then threw.
                LOG.trace("{} already completed", callback, e);
            }
        }
    }
}
