/*
 * Lets a session handle routing subscription requests for a topic path and answer each one with a
 * route or a defer sent back to the server. The constructor installs
 * RoutingSubscriptionControlService, which receives the server's requests and passes each to the
 * conversation named in its context. The two register methods attach handler adapters to such
 * conversations through registerTopicControlHandler. One form returns a future handed to the
 * adapter base class; the legacy form instead reports activation and closing to the handler with
 * the topic path. Each request is wrapped in RoutingSubscriptionRequestImpl, whose route and defer
 * send responses through the routing subscribe callback service.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.topics.RoutingSubscriptionException;
import com.dortaria.diffusion.client.features.control.topics.SubscriptionControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequest;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponse;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Implementation of {@link RoutingSubscriptionHandlerRegistration}.
 */
public class RoutingSubscriptionHandlerRegistrationImpl
        extends AbstractRegistration
        implements RoutingSubscriptionHandlerRegistration {

    /**
     * Constructor.
     */
    public RoutingSubscriptionHandlerRegistrationImpl(
            InternalSession session,
            MutableServiceRegistry services) {

        super(session);
        // As with the messaging receiver, adding the service here means a second instance on the
        // same registry collides on the service ID.
        services.add(StandardServices.ROUTING_SUBSCRIBE_CONTROL, new RoutingSubscriptionControlService());
    }

    @Override
    public CompletableFuture<Registration> registerRoutingSubscriptionHandler(
            String topicPath,
            SubscriptionControl.RoutingSubscriptionRequest.RoutingHandler handler) {

        final WaitProtectedCompletableFuture<Registration> result = new WaitProtectedCompletableFuture<>();

        // Obtained once per registration and shared by every request wrapper built for this
        // handler. Its Boolean reply tells route whether the server accepted the routing response.
        final ServiceReference<RoutingSubscriptionResponse, Boolean> caller = getInternalSession().getServiceLocator()
                .obtainService(StandardServices.ROUTING_SUBSCRIBE_CALLBACK);

        registerTopicControlHandler(
                new TopicControlRegistrationParameters(
                        StandardServices.ROUTING_SUBSCRIBE_CONTROL,
                        ControlGroup.DEFAULT,
                        topicPath),
                new AbstractRegistration.AbstractHandlerAdapter<RoutingSubscriptionControlRequest>(result) {

                    @Override
                    public void respondToHandler(RoutingSubscriptionControlRequest response) {
                        // Each incoming request gets a new wrapper bound to the shared caller, so
                        // the handler can answer it through route or defer.
                        handler.onSubscriptionRequest(new RoutingSubscriptionRequestImpl(response, caller));
                    }

                    @Override
                    protected void reportPostRegistrationError(Throwable reason) {
                        handler.onError(ErrorReasonException.localExceptionToErrorReason(reason));
                    }

                    @Override
                    public void closeHandler() {
                        handler.onClose();
                    }

                    // Delegating to the handler makes the adapter print as the user's handler
                    // wherever it appears in text.
                    @Override
                    public String toString() {
                        return handler.toString();
                    }
                });

        return result;
    }

    /**
     * Legacy form that returns nothing, so the handler learns the outcome only through onActive,
     * onSubscriptionRequest and onClose. The path is passed to the callbacks whose signatures take
     * one.
     */
    @Override
    public void registerRoutingSubscriptionHandler(
            String topicPath,
            SubscriptionControl.RoutingSubscriptionRequest.Handler handler) {

        final ServiceReference<RoutingSubscriptionResponse, Boolean> caller = getInternalSession().getServiceLocator()
                .obtainService(StandardServices.ROUTING_SUBSCRIBE_CALLBACK);

        registerTopicControlHandler(
                new TopicControlRegistrationParameters(
                        StandardServices.ROUTING_SUBSCRIBE_CONTROL,
                        ControlGroup.DEFAULT,
                        topicPath),
                new AbstractRegistration.AbstractLegacyHandlerAdapter<RoutingSubscriptionControlRequest>() {

                    @Override
                    public void activateHandler(InternalRegistration registration) {
                        // Gives the handler the registered path and the registration object
                        // created for it.
                        handler.onActive(topicPath, registration);
                    }

                    @Override
                    public void respondToHandler(RoutingSubscriptionControlRequest response) {
                        handler.onSubscriptionRequest(new RoutingSubscriptionRequestImpl(response, caller));
                    }

                    @Override
                    public void closeHandler() {
                        handler.onClose(topicPath);
                    }

                    @Override
                    public String toString() {
                        return handler.toString();
                    }
                });

    }

    /**
     * Implementation of {@link SubscriptionControl.RoutingSubscriptionRequest}.
     */
    /* package */ static final class RoutingSubscriptionRequestImpl
            implements SubscriptionControl.RoutingSubscriptionRequest {

        private final RoutingSubscriptionControlRequest request;
        private final ServiceReference<RoutingSubscriptionResponse, Boolean> caller;

        /**
         * Constructor.
         */
        /* package */ RoutingSubscriptionRequestImpl(
                RoutingSubscriptionControlRequest request,
                ServiceReference<RoutingSubscriptionResponse, Boolean> caller) {
            this.request = request;
            this.caller = caller;
        }

        @Override
        public SessionId getSessionId() {
            return request.getSessionId();
        }

        @Override
        public String getTopicPath() {
            return request.getTopicPath();
        }

        @Override
        public CompletableFuture<?> defer() {
            // The server's Boolean reply is discarded, so the future completes with null whatever
            // the reply is, and fails only if sending fails.
            return caller.sendCommand(request.createDeferredResponse()).thenApply(ignored -> null);
        }

        @Override
        public CompletableFuture<?> route(String topicPath) {
            // The null check runs before any command is sent, so a null path throws
            // NullPointerException at once instead of failing the future.
            final RoutingSubscriptionResponse response = request.createRoutingResponse(
                    Objects.requireNonNull(topicPath, "topicPath is null"));

            return caller.sendCommand(response)
                    .thenApply(result -> {
                        // A false reply means the server refused the route. Throwing inside
                        // thenApply completes the returned future exceptionally, with
                        // RoutingSubscriptionException as the cause.
                        if (!result) {
                            throw new RoutingSubscriptionException("Routng request to " + topicPath + " rejected");
                        }
                        return null;
                    });
        }

        @Override
        public void route(String targetPath, SubscriptionControl.SubscriptionCallback cb)
                throws SessionClosedException {
            // Reuses the context form by passing the client callback itself as the context; the
            // shared adapter then calls onComplete or onDiscard on it.
            route(targetPath, cb, SUBSCRIPTION_CONTEXT_CALLBACK_ADAPTER);
        }

        @Override
        public <C> void route(
                String topicPath,
                C context,
                SubscriptionControl.SubscriptionContextCallback<C> callback)
                throws SessionClosedException {

            Objects.requireNonNull(topicPath, "topicPath is null");
            Objects.requireNonNull(callback, "callback is null");

            // A true reply calls onComplete, while a false reply or a failure to send calls
            // onDiscard, both with the caller's context.
            caller.sendCommand(request.createRoutingResponse(topicPath), new ReferenceCallback<Boolean>() {

                @Override
                public void onResponse(Boolean response) {
                    if (response) {
                        callback.onComplete(context);
                    } else {
                        callback.onDiscard(context);
                    }
                }

                @Override
                public void onFailure(Throwable reason) {
                    callback.onDiscard(context);
                }
            });
        }

    }

    /**
     * Service receiving routing subscription control requests.
     */
    private static final class RoutingSubscriptionControlService
            extends AbstractCommandService<
                    RoutingSubscriptionControlRequest,
                    Void,
                    InternalSession> {

        /**
         * Acknowledges the control request with a null response only after handing it to the
         * conversation; the routing decision travels separately, through the callback service. If
         * no conversation matches, the exception is thrown before any acknowledgement is sent.
         */
        @Override
        public void safeOnRequest(
                InternalSession session,
                RoutingSubscriptionControlRequest request,
                CommandService.ServiceCallback<Void> callback) throws NoSuchConversationException {

            session.getConversations().respond(request.getContext(), request);
            callback.respond(null);
        }
    }

    /**
     * Shim required to provide Types.
     */
    public static final SubscriptionControl.SubscriptionContextCallback<SubscriptionControl.SubscriptionCallback>
            SUBSCRIPTION_CONTEXT_CALLBACK_ADAPTER = new SubscriptionContextCallbackAdapter();

    /**
     * Adapter from context callback to client callback.
     */
    private static class SubscriptionContextCallbackAdapter
            implements SubscriptionControl.SubscriptionContextCallback<SubscriptionControl.SubscriptionCallback> {

        /**
         * The context here is the client's own SubscriptionCallback, so each method just calls the
         * matching no-argument method on it. The adapter holds no state, which lets one public
         * instance serve every call.
         */
        @Override
        public void onDiscard(SubscriptionControl.SubscriptionCallback callback) {
            callback.onDiscard();
        }

        @Override
        public void onComplete(SubscriptionControl.SubscriptionCallback callback) {
            callback.onComplete();
        }
    }
}
