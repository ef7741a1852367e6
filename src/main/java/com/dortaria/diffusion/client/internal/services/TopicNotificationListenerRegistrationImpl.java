/*
 * Lets a session register one listener for topic notifications and then choose, by topic selector,
 * which topics it hears about. The constructor adds two inbound services, for topic events and for
 * descendant events. Each acknowledges at once and forwards the event to the conversation named by
 * its cid. registerListener creates a conversation whose handler splits notification events into
 * topic and descendant callbacks, then marks that conversation ACTIVE. On activation the caller's
 * future completes with a NotificationRegistrationImpl. Its select and deselect calls send
 * selections tagged with the same conversation id.
 */
package com.dortaria.diffusion.client.internal.services;

import static java.util.Objects.requireNonNull;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications.NotificationRegistration;
import com.dortaria.diffusion.client.features.control.topics.TopicNotifications.TopicNotificationListener;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.topics.InternalNotificationEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelection;
import com.dortaria.diffusion.command.receiver.CommandService.ServiceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TopicNotificationListenerRegistration}.
 */
public class TopicNotificationListenerRegistrationImpl
        extends AbstractRegistration
        implements TopicNotificationListenerRegistration {

    /**
     * Kept so that string selectors given to select and deselect can be parsed into a selector
     * expression.
     */
    private final TopicSelectorParser parser;

    /**
     * Constructor.
     *
     * @param internalSession the session
     * @param registry the session's service registry
     * @param parser topic selector parser
     */
    public TopicNotificationListenerRegistrationImpl(
            final InternalSession internalSession,
            final MutableServiceRegistry registry,
            final TopicSelectorParser parser) {
        super(internalSession);
        this.parser = parser;

        // Acknowledges before forwarding, so the sender gets a reply even when no conversation
        // matches. respondIfPresent then drops any event whose cid names no conversation, such as
        // one already closed.
        registry.add(
                StandardServices.TOPIC_NOTIFICATION_EVENTS,
                (final InternalSession session,
                        final TopicNotificationEvent event,
                        final ServiceCallback<Void> callback) -> {
                    callback.respond(null);
                    internalSession
                            .getConversations()
                            .respondIfPresent(
                                    event.getCid(),
                                    event);
                });

        // Descendant events get the same acknowledge-then-forward handling, routed by their own
        // cid.
        registry.add(
                StandardServices.TOPIC_DESCENDANT_EVENTS,
                (final InternalSession session,
                        final TopicDescendantEvent event,
                        final ServiceCallback<Void> callback) -> {
                    callback.respond(null);
                    internalSession
                            .getConversations()
                            .respondIfPresent(
                                    event.getCid(),
                                    event);
                });
    }

    @Override
    public CompletableFuture<NotificationRegistration> registerListener(
            final TopicNotificationListener listener) {
        final InternalSession internalSession = getInternalSession();
        // Completed normally only in activateHandler and exceptionally only in onError.
        final CompletableFuture<NotificationRegistration> future =
                new WaitProtectedCompletableFuture<>();

        final HandlerAdapter<InternalNotificationEvent> apiHandler =
                new HandlerAdapter<InternalNotificationEvent>() {
                    @Override
                    public void activateHandler(InternalRegistration registration) {
                        // Wraps the conversation's InternalRegistration, so close, select and
                        // deselect all act on this conversation.
                        future.complete(
                                new NotificationRegistrationImpl(
                                        internalSession,
                                        registration,
                                        parser));
                    }

                    @Override
                    public void respondToHandler(
                            InternalNotificationEvent response) {
                        // Chooses the callback per event: a descendant event yields
                        // onDescendantNotification with path and type only. Any other event yields
                        // onTopicNotification, which also carries the topic specification.
                        if (response.isDescendantEvent()) {
                            listener.onDescendantNotification(
                                    response.getTopicPath(),
                                    response.getEventType());
                        }
                        else {
                            listener.onTopicNotification(
                                    response.getTopicPath(),
                                    response.getTopicSpecification(),
                                    response.getEventType());
                        }
                    }

                    @Override
                    public void onError(Throwable reason) {
                        // completeExceptionally returns false once the future is done. An error
                        // before activation therefore fails the future and skips the listener,
                        // while an error after activation reaches the listener's onError instead.
                        if (!future.completeExceptionally(ErrorReasonException
                                .toApiException(reason))) {
                            listener.onError(
                                    ErrorReasonException.localExceptionToErrorReason(reason));
                        }
                    }

                    @Override
                    public void closeHandler() {
                        listener.onClose();
                    }

                    @Override
                    public void onSessionClosed(Throwable reason) {
                        // Session closure is always reported to the listener as an error reason,
                        // whatever state the future is in.
                        listener.onError(
                                ErrorReasonException.localExceptionToErrorReason(reason));
                    }
                };

        // The deregistration action given to createConversation is a method reference to
        // sendCommand on the TOPIC_NOTIFICATION_DEREGISTRATION service, looked up once here.
        ConversationId cid =
                createConversation(
                        apiHandler,
                        internalSession
                                .getServiceLocator()
                                .obtainService(
                                        StandardServices.TOPIC_NOTIFICATION_DEREGISTRATION)
                                ::sendCommand);

        // No registration request is sent here; the new conversation is moved straight to ACTIVE.
        // The returned future stays pending until activateHandler runs.
        internalSession
                .getConversations()
                .respondIfPresent(
                        cid,
                        ResponseHandlerState.ACTIVE);
        return future;
    }

    /**
     * Implementation of {@link NotificationRegistration}.
     */
    @Immutable
    private static class NotificationRegistrationImpl
            implements NotificationRegistration {

        /**
         * Copied from the registration and put into every selection and deselection, tying them to
         * this listener's conversation.
         */
        private final ConversationId cid;
        private final InternalRegistration registration;
        private final TopicSelectorParser parser;
        /**
         * Both service references are looked up once at construction and reused for every select
         * and deselect call.
         */
        private final ServiceReference<TopicNotificationSelection, Void> selectionService;
        private final ServiceReference<TopicNotificationSelection, Void> deselectionService;

        /**
         * Constructor.
         *
         * @param internalSession the session
         * @param registration the notification registration
         * @param parser topic selector parser
         */
        NotificationRegistrationImpl(
                final InternalSession internalSession,
                final InternalRegistration registration,
                final TopicSelectorParser parser) {
            this.cid = registration.getConversationId();
            this.registration = registration;
            this.parser = parser;
            selectionService =
                    internalSession
                            .getServiceLocator()
                            .obtainService(
                                    StandardServices.TOPIC_NOTIFICATION_SELECTION);
            deselectionService =
                    internalSession
                            .getServiceLocator()
                            .obtainService(
                                    StandardServices.TOPIC_NOTIFICATION_DESELECTION);
        }

        @Override
        public CompletableFuture<?> close() {
            // Closing goes through the InternalRegistration that owns the conversation, rather
            // than through a service reference of this class.
            return registration
                    .close()
                    .thenApply(Functions.identity());
        }

        @Override
        public CompletableFuture<?> select(final TopicSelector selector) {
            // requireNonNull runs while the request is built, so a null selector throws
            // NullPointerException with the message topic selector before anything is sent. A
            // TopicSelector's expression is sent as it is.
            return selectionService
                    .sendCommand(
                            new TopicNotificationSelection(
                                    cid,
                                    requireNonNull(
                                            selector,
                                            "topic selector").getExpression()))
                    .thenApply(Functions.identity());
        }

        @Override
        public CompletableFuture<?> select(final String selector) {
            // The string is parsed into a selector and that selector's expression is sent. A
            // string and the TopicSelector parsed from it therefore produce the same request.
            return selectionService
                    .sendCommand(
                            new TopicNotificationSelection(
                                    cid,
                                    parser.parse(
                                            requireNonNull(
                                                    selector,
                                                    "topic selector"))
                                            .getExpression()))
                    .thenApply(Functions.identity());
        }

        @Override
        public CompletableFuture<?> deselect(final TopicSelector selector) {
            // Mirrors select, but sends on the deselection service with the same conversation id.
            return deselectionService
                    .sendCommand(
                            new TopicNotificationSelection(
                                    cid,
                                    requireNonNull(
                                            selector,
                                            "topic selector").getExpression()))
                    .thenApply(Functions.identity());
        }

        @Override
        public CompletableFuture<?> deselect(final String selector) {
            // Mirrors the string form of select: null check, then parse, then send the expression
            // on the deselection service.
            return deselectionService
                    .sendCommand(
                            new TopicNotificationSelection(
                                    cid,
                                    parser.parse(
                                            requireNonNull(
                                                    selector,
                                                    "topic selector"))
                                            .getExpression()))
                    .thenApply(Functions.identity());
        }
    }
}
