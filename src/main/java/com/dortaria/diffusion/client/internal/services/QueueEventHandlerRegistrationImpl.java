/*
 * Installs a command service for queue-threshold events and lets callers register a stream or a
 * legacy handler for them on the default control group. The constructor adds the service to the
 * registry, so it is in place before either register method runs. For each request, the service
 * passes the request itself to the conversation named by its context, then acknowledges the
 * server. The registered adapter receives that request in respondToHandler and calls the
 * lower-threshold callback for LOWER_THRESHOLD_CROSSED, or the upper-threshold callback for any
 * other event.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.ControlRegistrationParameters;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * The queue event service registration for handling {@link ClientControl}
 * messages.
 *
 */
@ThreadSafe
public final class QueueEventHandlerRegistrationImpl extends
    AbstractRegistration implements QueueEventHandlerRegistration {

    /**
     * Constructor.
     *
     * @param internalSession
     *            the session
     * @param serviceRegistry
     *            registry to register with
     */
    public QueueEventHandlerRegistrationImpl(
        InternalSession internalSession,
        MutableServiceRegistry serviceRegistry) {

        // The session goes to the superclass, which registerServerControlHandler uses below.
        super(internalSession);
        serviceRegistry.add(
            StandardServices.QUEUE_EVENT_HANDLER,
            new QueueEventHandlerService());
    }

    /**
     * Stateless service for the queue event handler definition; its response to the server carries
     * no value.
     */
    private final static class QueueEventHandlerService
        extends AbstractCommandService<QueueEventRequest, Void, InternalSession>
        {

        /**
         * Constructor.
         */
        QueueEventHandlerService() {
        }

        @Override
        public void safeOnRequest(
            InternalSession internalSession,
            QueueEventRequest request,
            CommandService.ServiceCallback<Void> callback) throws NoSuchConversationException {

            // The request object itself is the conversation's response, so the adapter sees the
            // same session id, event and queue policy that the server sent.
            internalSession.getConversations().respond(
                request.getContext(),
                request);

            // Acknowledgment comes after local dispatch; if no conversation matches the context,
            // NoSuchConversationException is thrown first and this line is not reached.
            callback.respond(null);
        }
    }

    @Override
    public CompletableFuture<Registration> registerQueueEventHandler(
        final ClientControl.QueueEventStream handler) {

        WaitProtectedCompletableFuture<Registration> result =
            new WaitProtectedCompletableFuture<>();

        // Unlike the missing-topic registrations, no topic path is involved; registration is for
        // the server-wide service on the default control group.
        registerServerControlHandler(
            new ControlRegistrationParameters(
                StandardServices.QUEUE_EVENT_HANDLER,
                ControlGroup.DEFAULT),
            new AbstractHandlerAdapter<QueueEventRequest>(result) {
                @Override
                public void respondToHandler(QueueEventRequest response) {
                    // The two branches differ only in the stream callback called; both pass the
                    // request's session id and message queue policy.
                    switch (response.getQueueEvent()) {
                    case LOWER_THRESHOLD_CROSSED:
                        handler.onLowerThresholdCrossed(
                            response.getSessionId(),
                            response.getMessageQueuePolicy());
                        break;
                    // Any event value other than LOWER_THRESHOLD_CROSSED falls through to the
                    // upper-threshold callback.
                    default:
                        // UPPER_THRESHOLD_CROSSED
                        handler.onUpperThresholdCrossed(
                            response.getSessionId(),
                            response.getMessageQueuePolicy());
                    }
                }

                // Errors after registration reach the stream's onError as a converted error
                // reason; the future handed to the adapter covers the registration itself.
                @Override
                protected void reportPostRegistrationError(
                    Throwable reason) {
                    handler.onError(
                        ErrorReasonException.localExceptionToErrorReason(reason));
                }

                @Override
                public void closeHandler() {
                    handler.onClose();
                }

                @Override
                public String toString() {
                    return handler.toString();
                }
            });

        return result;
    }

    /**
     * Legacy variant with no future; the handler is told of its registration through onActive
     * instead.
     */
    @Override
    public void registerQueueEventHandler(ClientControl.QueueEventHandler newHandler) {
        registerServerControlHandler(
            new ControlRegistrationParameters(
                StandardServices.QUEUE_EVENT_HANDLER,
                ControlGroup.DEFAULT),
            new AbstractLegacyHandlerAdapter<QueueEventRequest>() {
                // Passes the registration to the handler so it can act on it later.
                @Override
                public void activateHandler(
                    InternalRegistration registration) {
                    newHandler.onActive(registration);
                }

                @Override
                public void respondToHandler(QueueEventRequest response) {
                    // Same event mapping as the stream variant, applied to the legacy handler's
                    // callbacks.
                    switch (response.getQueueEvent()) {
                    case LOWER_THRESHOLD_CROSSED:
                        newHandler.onLowerThresholdCrossed(
                            response.getSessionId(),
                            response.getMessageQueuePolicy());
                        break;
                    default:
                        // UPPER_THRESHOLD_CROSSED
                        newHandler.onUpperThresholdCrossed(
                            response.getSessionId(),
                            response.getMessageQueuePolicy());
                    }
                }

                @Override
                public void closeHandler() {
                    newHandler.onClose();
                }

                @Override
                public String toString() {
                    return newHandler.toString();
                }
            });
    }
}
