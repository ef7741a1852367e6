/*
 * Relays session property events from the server to listeners registered through this session. The
 * constructor adds an inbound service that forwards each event batch to the conversation named in
 * its context. Each register overload creates a conversation whose handler hands every event in a
 * batch to the listener. It then sends a registration request carrying the required property names
 * and that conversation's id. The deregistration action given to the conversation sends a matching
 * deregistration request on the same service. The stream overload reports success through a
 * returned future and converts update types for the stream. The listener overload reports success
 * through onRegistered.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.SessionPropertiesListener;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.SessionPropertiesStream;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.ContextInjectable;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesListenerRegistrationRequest;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * {@link SessionPropertiesRegistration} implementation.
 */
@Immutable
public final class SessionPropertiesRegistrationImpl
        extends AbstractRegistration
        implements SessionPropertiesRegistration {

    /**
     * Constructor.
     *
     * @param internalSession the session
     * @param serviceRegistry the session's service registry
     */
    public SessionPropertiesRegistrationImpl(
            InternalSession internalSession,
            MutableServiceRegistry serviceRegistry) {
        super(internalSession);
        // Added during construction so that event batches pushed later can reach conversations
        // created by either register overload; without it, no batch would find a handler.
        serviceRegistry.add(
                StandardServices.SESSION_PROPERTIES_EVENT_2,
                new SessionPropertiesEventService<>());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<Registration> register(
            Set<String> requiredProperties,
            SessionPropertiesStream listener) {

        // Returned to the caller but only handed to AbstractHandlerAdapter below; this method
        // never completes it itself.
        final WaitProtectedCompletableFuture<Registration> result =
                new WaitProtectedCompletableFuture<>();

        final HandlerAdapter<SessionPropertiesEventBatch> apiHandler =
                new AbstractHandlerAdapter<SessionPropertiesEventBatch>(
                        result) {

                    @Override
                    public void respondToHandler(
                            SessionPropertiesEventBatch response) {
                        // A batch may hold several events, and each goes through the stream
                        // overload of notifyEvent in the order getEvents yields them; an empty
                        // batch notifies nothing.
                        for (final SessionPropertiesEvent event : response
                                .getEvents()) {
                            notifyEvent(listener, event);
                        }
                    }

                    @Override
                    protected void reportPostRegistrationError(Throwable error) {
                        // Only errors the adapter routes here as post-registration reach the
                        // stream, converted to an error reason rather than passed on as a
                        // Throwable.
                        listener.onError(
                                ErrorReasonException.localExceptionToErrorReason(error));
                    }

                    @Override
                    public void closeHandler() {
                        listener.onClose();
                    }

                    @Override
                    public String toString() {
                        // Delegates to the listener so that any log line describing this handler
                        // names the listener it serves.
                        return listener.toString();
                    }
                };

        final InternalSession internalSession = getInternalSession();

        final ServiceReference<SessionPropertiesListenerRegistrationRequest, Void> register =
                internalSession
                        .getServiceLocator()
                        .obtainService(
                                StandardServices.SESSION_PROPERTIES_REGISTRATION_2);

        // The conversation is created before the registration request so that its id can travel in
        // that request. The lambda is the conversation's deregistration action: given the
        // conversation id, it sends a deregistration request on the same service reference.
        final ConversationId cid = createConversation(
                apiHandler,
                conversationId -> register.sendCommand(
                        SessionPropertiesListenerRegistrationRequest
                                .createDeregistrationRequest(
                                        conversationId)));

        // The request carries both the property names and the conversation id; incoming batches
        // are routed back by their context, as SessionPropertiesEventService shows.
        // RegistrationReferenceCallback receives the same id to handle the reply.
        register.sendCommand(
                SessionPropertiesListenerRegistrationRequest
                        .createRegistrationRequest(
                                requiredProperties,
                                cid),
                new RegistrationReferenceCallback(
                        cid));

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void register(
            Set<String> requiredProperties,
            SessionPropertiesListener listener) {

        // This overload uses a callback adapter with no future, so success reaches the listener
        // only through onRegistered with the InternalRegistration.
        final HandlerAdapter<SessionPropertiesEventBatch> apiHandler =
                new AbstractCallbackHandlerAdapter<SessionPropertiesEventBatch>() {

                    @Override
                    public void activateHandler(
                            InternalRegistration registration) {
                        listener.onRegistered(registration);
                    }

                    @Override
                    public void respondToHandler(
                            SessionPropertiesEventBatch response) {
                        for (final SessionPropertiesEvent event : response
                                .getEvents()) {
                            // This dispatch uses the listener overload of notifyEvent, which
                            // passes the update type through unchanged.
                            notifyEvent(listener, event);
                        }
                    }

                    @Override
                    public void onError(
                            Throwable error) {
                        // Errors are converted to an error reason before reaching the listener, as
                        // in the stream overload.
                        listener.onError(
                                ErrorReasonException.localExceptionToErrorReason(error));
                    }

                    @Override
                    public void closeHandler() {
                        listener.onClose();
                    }

                    @Override
                    public String toString() {
                        return listener.toString();
                    }
                };

        final InternalSession internalSession = getInternalSession();

        final ServiceReference<SessionPropertiesListenerRegistrationRequest, Void> register =
                internalSession
                        .getServiceLocator()
                        .obtainService(
                                StandardServices.SESSION_PROPERTIES_REGISTRATION_2);

        final ConversationId cid = createConversation(
                apiHandler,
                conversationId -> register.sendCommand(
                        SessionPropertiesListenerRegistrationRequest
                                .createDeregistrationRequest(
                                        conversationId)));

        // The request sequence is the same as in the stream overload, but the outcome reaches the
        // caller only through the listener callbacks, so nothing is returned.
        register.sendCommand(
                SessionPropertiesListenerRegistrationRequest
                        .createRegistrationRequest(
                                requiredProperties,
                                cid),
                new RegistrationReferenceCallback(
                        cid));
    }

    /**
     * Dispatches one event by its type. OPEN passes only the new properties, and CLOSE passes only
     * the old properties plus the close reason. UPDATE passes both sets together with the update
     * type as given.
     */
    private static void notifyEvent(SessionPropertiesListener listener,
            SessionPropertiesEvent event) {
        switch (event.getType()) {
        case OPEN:
            listener.onSessionOpen(
                    event.getSessionId(),
                    event.getNewProperties());
            break;
        case CLOSE:
            listener.onSessionClose(
                    event.getSessionId(),
                    event.getOldProperties(),
                    event.getCloseReason());
            break;
        case UPDATE:
            listener.onSessionEvent(
                    event.getSessionId(),
                    event.getUpdateType(),
                    event.getNewProperties(),
                    event.getOldProperties());
            break;
        default:
            // This should never be hit
            break;
        }
    }

    /**
     * The dispatch matches the listener version, except that the UPDATE type is converted by
     * translateType into the stream's EventType.
     */
    private static void notifyEvent(SessionPropertiesStream listener,
            SessionPropertiesEvent event) {
        switch (event.getType()) {
        case OPEN:
            listener.onSessionOpen(
                    event.getSessionId(),
                    event.getNewProperties());
            break;
        case CLOSE:
            listener.onSessionClose(
                    event.getSessionId(),
                    event.getOldProperties(),
                    event.getCloseReason());
            break;
        case UPDATE:
            listener.onSessionEvent(
                    event.getSessionId(),
                    translateType(event.getUpdateType()),
                    event.getNewProperties(),
                    event.getOldProperties());
            break;
        default:
            // This should never be hit
            break;
        }
    }

    /**
     * Maps listener event types to stream event types by name; any value other than DISCONNECTED,
     * FAILED_OVER or RECONNECTED becomes UPDATED. A null type makes the switch throw
     * NullPointerException.
     */
    private static SessionPropertiesStream.EventType translateType(
            SessionPropertiesListener.EventType type) {
        switch (type) {
        case DISCONNECTED:
            return SessionPropertiesStream.EventType.DISCONNECTED;
        case FAILED_OVER:
            return SessionPropertiesStream.EventType.FAILED_OVER;
        case RECONNECTED:
            return SessionPropertiesStream.EventType.RECONNECTED;
        default:
            return SessionPropertiesStream.EventType.UPDATED;
        }
    }

    /**
     * The service is generic over any ContextInjectable request, so routing relies only on
     * getContext and not on the batch contents.
     */
    private static final class SessionPropertiesEventService<T extends ContextInjectable>
            extends AbstractCommandService<T, Void, InternalSession> {

        @Override
        public void safeOnRequest(
                InternalSession internalSession,
                T request,
                CommandService.ServiceCallback<Void> callback)
                        throws NoSuchConversationException {
            // respond can throw NoSuchConversationException, which safeOnRequest declares; if it
            // does, the acknowledgement below is never reached.
            internalSession
                    .getConversations()
                    .respond(request.getContext(), request);
            // Acknowledges with a null Void result only after the request has been handed to its
            // conversation.
            callback.respond(null);
        }

    }
}
