/*
 * Installs a client-side command service for missing-topic requests from the server and lets
 * callers register, per topic path, either a notification stream or a legacy handler for them. The
 * constructor adds the service to the registry, so it is in place before any register call on this
 * object. For each request, the service parses the selector expression, acknowledges the server
 * with true, then passes a notification holding the requesting session id and parsed selector to
 * the conversation named by the request's context. Registrations wrap the stream or handler in an
 * adapter whose respondToHandler receives MissingTopicNotification objects and forwards them.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * The MissingTopicHandler call back service registration.
 *
 */
@Immutable
public final class MissingTopicHandlerRegistrationImpl
    extends AbstractRegistration implements MissingTopicHandlerRegistration {

    /**
     * Constructor.
     * @param internalSession
     *            the session
     * @param serviceRegistry
     *            registry to register with
     * @param topicSelectorParser
     *            parser to use for topics
     */
    public MissingTopicHandlerRegistrationImpl(
        InternalSession internalSession,
        MutableServiceRegistry serviceRegistry,
        TopicSelectorParser topicSelectorParser) {

        // The session goes to the superclass, which the register methods rely on through
        // registerTopicControlHandler.
        super(internalSession);
        serviceRegistry.add(
            StandardServices.MISSING_TOPIC,
            new MissingTopicsService(topicSelectorParser));
    }

    /**
     * Command service bound to the missing-topic service definition; its Boolean response to the
     * server is always true when the request is handled.
     */
    private final static class MissingTopicsService
        extends AbstractCommandService<MissingTopicRequest, Boolean,
            InternalSession> {

        /**
         * Used once per request to turn the request's selector expression into a TopicSelector.
         */
        private final TopicSelectorParser topicSelectorParser;

        /**
         * Constructor.
         *
         * @param topicSelectorParser
         *            the topic selector parser
         */
        MissingTopicsService(TopicSelectorParser topicSelectorParser) {
            this.topicSelectorParser = topicSelectorParser;
        }

        /**
         * Process {@link MissingTopicRequest} received from the server, and
         * "proceed" to let the server know that the client proceeded with the
         * notification.
         *
         * {@inheritDoc}
         */
        @Override
        public void safeOnRequest(
            InternalSession internalSession,
            MissingTopicRequest request,
            CommandService.ServiceCallback<Boolean> callback) throws
            NoSuchConversationException {

            // Parsing comes first, so if it throws, neither the acknowledgment nor the local
            // notification below is reached.
            TopicSelector topicSelector =
                topicSelectorParser.parse(request.getSelectorExpression());
            final ConversationSet conversations =
                internalSession.getConversations();

            // The server is acknowledged before local dispatch; if the conversation lookup then
            // throws NoSuchConversationException, the server has still received true.
            callback.respond(true);

            // The request's context picks the conversation that receives the notification, tying
            // it back to the registration that asked for missing-topic requests.
            conversations.respond(
                request.getContext(),
                new MissingTopicNotificationImpl(
                    request.getSessionId(),
                    topicSelector));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<Registration> register(
        String topicPath,
        TopicControl.MissingTopicNotificationStream stream) {

        // Handed to the stream adapter as its registration future and returned to the caller; this
        // method does not complete it itself.
        WaitProtectedCompletableFuture<Registration> result =
            new WaitProtectedCompletableFuture<>();

        // Parameters pair the missing-topic service with the default control group and the
        // caller's topic path, the same as the legacy overload.
        registerTopicControlHandler(
            new TopicControlRegistrationParameters(
                StandardServices.MISSING_TOPIC,
                ControlGroup.DEFAULT,
                topicPath),
            new MissingTopicNotificationStreamAdapter(result, stream));

        return result;
    }

    /**
     * Legacy form returns nothing; the handler learns of its registration through onActive, which
     * the adapter calls with this topic path.
     */
    @Override
    public void register(
        String topicPath,
        TopicControl.MissingTopicHandler handler) {

        registerTopicControlHandler(
            new TopicControlRegistrationParameters(
                StandardServices.MISSING_TOPIC,
                ControlGroup.DEFAULT,
                topicPath),
            new MissingTopicHandlerAdapter(topicPath, handler));
    }

    /**
     * Implementation of a missing topic notification response.
     *
     */
    private static final class MissingTopicNotificationImpl
        implements TopicControl.MissingTopicNotification {

        /**
         * Session id taken from the server request, identifying the session whose request found no
         * topic.
         */
        private final SessionId sessionId;
        /**
         * Parsed selector from the request; getTopicPath derives its value from this.
         */
        private final TopicSelector topicSelector;

        /**
         * Constructor.
         * @param sessionId
         *            the id
         * @param topicSelector
         *            the selector
         */
        MissingTopicNotificationImpl(
            SessionId sessionId,
            TopicSelector topicSelector) {

            this.sessionId = sessionId;
            this.topicSelector = topicSelector;
        }

        @Override
        public SessionId getSessionId() {
            return sessionId;
        }

        @Override
        public TopicSelector getTopicSelector() {
            return topicSelector;
        }

        /**
         * The path reported is the selector's path prefix, not the full selector expression.
         */
        @Override
        public String getTopicPath() {
            return topicSelector.getPathPrefix();
        }

        /**
         * No-op because safeOnRequest has already answered the server with true before the
         * notification is delivered.
         */
        @Override
        public void proceed() throws SessionClosedException {
            // nothing to do
        }

        /**
         * Also a no-op; by the time a handler can call this, the server has already had its
         * acknowledgment.
         */
        @Override
        public void cancel() throws SessionClosedException {
            // nothing to do
        }
    }

    /**
     * Handler adapter implementation for
     * {@link TopicControl.MissingTopicHandler MissingTopicHandlers}.
     */
    private final class MissingTopicHandlerAdapter
        extends AbstractLegacyHandlerAdapter<TopicControl.MissingTopicNotification> {

        /**
         * Kept so onActive and onClose can be told which path the handler was registered for.
         */
        private final String topicPath;
        private final TopicControl.MissingTopicHandler handler;

        MissingTopicHandlerAdapter(
            String topicPath,
            TopicControl.MissingTopicHandler handler) {

            super();
            this.topicPath = topicPath;
            this.handler = handler;
        }

        /**
         * Called with the registration so the legacy handler can later act on it.
         */
        @Override
        public void activateHandler(InternalRegistration registration) {
            handler.onActive(topicPath, registration);
        }

        @Override
        public void respondToHandler(TopicControl.MissingTopicNotification response) {
            handler.onMissingTopic(response);
        }

        @Override
        public void closeHandler() {
            handler.onClose(topicPath);
        }

        @Override
        public String toString() {
            return handler.toString();
        }
    }

    /**
     * Adapter for {@link TopicControl.MissingTopicNotificationStream}.
     */
    private static final class MissingTopicNotificationStreamAdapter extends
        AbstractHandlerAdapter<TopicControl.MissingTopicNotification> {

        private final TopicControl.MissingTopicNotificationStream stream;

        MissingTopicNotificationStreamAdapter(
            WaitProtectedCompletableFuture<Registration>
                registrationFuture,
            TopicControl.MissingTopicNotificationStream stream) {

            super(registrationFuture);
            this.stream = stream;
        }

        /**
         * Each notification delivered to this registration goes straight to the stream.
         */
        @Override
        public void respondToHandler(TopicControl.MissingTopicNotification response) {
            stream.onMissingTopic(response);
        }

        /**
         * Errors after registration are converted to an error reason and passed to onError.
         */
        @Override
        protected void reportPostRegistrationError(Throwable reason) {
            stream.onError(ErrorReasonException.localExceptionToErrorReason(reason));
        }

        @Override
        public void closeHandler() {
            stream.onClose();
        }

        /**
         * Delegates so log and diagnostic output identifies the stream rather than the adapter.
         */
        @Override
        public String toString() {
            return stream.toString();
        }
    }
}
