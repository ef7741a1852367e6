/*
 * Sends subscription control requests for other sessions through four service references obtained
 * from the session's service locator: subscribe and unsubscribe by session ID, and subscribe and
 * unsubscribe by session filter. Every string-taking overload parses its topics with the
 * TopicSelectorParser and delegates to the matching TopicSelector overload, so a parse error is
 * thrown before anything is sent. Future-returning overloads hand back the service's future, while
 * callback overloads wrap the user callback in a ReferenceCallback. Plain callbacks go through
 * static adapters that use the callback itself as the context. Routing handler registration is
 * passed on to the RoutingSubscriptionHandlerRegistration after null checks.
 */
package com.dortaria.diffusion.client.features.control.impl;

import static com.dortaria.diffusion.client.internal.services.RoutingSubscriptionHandlerRegistrationImpl.SUBSCRIPTION_CONTEXT_CALLBACK_ADAPTER;
import static com.dortaria.diffusion.command.ErrorReasonException.localExceptionToErrorReason;
import static java.util.Objects.requireNonNull;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.topics.SubscriptionControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.RoutingSubscriptionHandlerRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelector;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequest;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

/**
 * Implementation of client subscription control.
 */
public final class SubscriptionControlImpl extends AbstractFeature implements SubscriptionControl {

    /**
     * Turns selector strings into TopicSelector values for every string-taking overload.
     */
    private final TopicSelectorParser topicSelectorParser;
    /**
     * Receives routing handler registrations; this class only checks the arguments before passing
     * them on.
     */
    private final RoutingSubscriptionHandlerRegistration handlerRegistration;
    /**
     * These four references are resolved once in the constructor and reused for every request of
     * their kind. The session-ID pair carry a SubscriptionRequest and yield no value; the filter
     * pair carry a filter plus selector and yield a count or parser errors.
     */
    private final ServiceReference<SubscriptionRequest, Void> subscriber;
    private final ServiceReference<SubscriptionRequest, Void> unsubscriber;
    private final ServiceReference<SessionFilterAndTopicSelector, CountOrParserErrors> filterSubscriber;
    private final ServiceReference<SessionFilterAndTopicSelector, CountOrParserErrors> filterUnsubscriber;

    /**
     * Lets the plain SubscriptionByFilterCallback overloads reuse the context-based path. The
     * callback is passed as the context, and each event is forwarded to the same-named method on
     * it with the context argument dropped. The adapter holds no state, so one shared instance
     * serves all calls.
     */
    private static final SubscriptionByFilterContextCallback<SubscriptionControl.SubscriptionByFilterCallback>
        FILTER_SUBSCRIPTION_CALLBACK_ADAPTER = new SubscriptionByFilterContextCallback<SubscriptionByFilterCallback>() {

        @Override
        public void onError(SubscriptionByFilterCallback context, ErrorReason errorReason) {
            context.onError(errorReason);
        }

        @Override
        public void onComplete(SubscriptionByFilterCallback context, int numberSent) {
            context.onComplete(numberSent);
        }

        @Override
        public void onRejected(SubscriptionByFilterCallback context, Collection<ErrorReport> errors) {
            context.onRejected(errors);
        }
    };

    @SuppressWarnings("synthetic-access")
    public SubscriptionControlImpl(
            Session session,
            InternalSession internalSession,
            TopicSelectorParser topicSelectorParser,
            RoutingSubscriptionHandlerRegistration handlerRegistration) {
        super(session, internalSession);
        this.topicSelectorParser = topicSelectorParser;
        this.handlerRegistration = handlerRegistration;
        subscriber =
                internalSession.getServiceLocator().obtainService(
                        StandardServices.SUBSCRIBE_CONTROL);
        unsubscriber =
                internalSession.getServiceLocator().obtainService(
                        StandardServices.UNSUBSCRIBE_CONTROL);
        filterSubscriber =
                internalSession.getServiceLocator().obtainService(
                        StandardServices.FILTER_SUBSCRIBE);
        filterUnsubscriber =
                internalSession.getServiceLocator().obtainService(
                        StandardServices.FILTER_UNSUBSCRIBE);
    }

    @Override
    public CompletableFuture<Registration>
            addRoutingSubscriptionHandler(
                    String topicPath,
                    SubscriptionControl.RoutingSubscriptionRequest.RoutingHandler handler) {
        // Both arguments are null-checked before registration, and the registration future is
        // mapped through Functions.identity() to give the declared Registration type.
        return handlerRegistration.registerRoutingSubscriptionHandler(
                requireNonNull(topicPath, "topicPath is null"),
                requireNonNull(handler, "handler is null")
            )
            .thenApply(Functions.<Registration>identity());
    }

    @Override
    public void addRoutingSubscriptionHandler(
            String topicPath,
            SubscriptionControl.RoutingSubscriptionRequest.Handler handler)
                throws SessionClosedException {
        // Same null checks as the future-returning overload, but nothing is returned to the
        // caller.
        handlerRegistration.registerRoutingSubscriptionHandler(
                requireNonNull(topicPath, "topicPath is null"),
                requireNonNull(handler, "handler is null")
            );
    }

    @Override
    public CompletableFuture<?> subscribe(SessionId client, String topics)
        throws IllegalArgumentException, SessionClosedException {

        // Parsing happens before the call, so a bad selector string throws here and no command is
        // sent; a null string fails with "topics is null".
        return subscribe(client, topicSelectorParser.parse(requireNonNull(topics, "topics is null")));
    }

    @Override
    public CompletableFuture<?> subscribe(SessionId sessionId, TopicSelector topics)
        throws SessionClosedException {

        // The topics check runs before the session ID check, so when both are null the message
        // names topics.
        final TopicSelector selector = requireNonNull(topics, "topics is null");

        // The session ID is cast to InternalSessionId, so a SessionId of any other implementation
        // fails with ClassCastException before sending. The request carries the selector's
        // expression string, not the selector object.
        return subscriber.sendCommand(
            new SubscriptionRequest(
                (InternalSessionId) requireNonNull(sessionId, "sessionId is null"),
                selector.getExpression())).thenApply(Functions.identity());
    }

    @Override
    public void subscribe(
            SessionId client,
            String topics,
            SubscriptionCallback callback)
        throws IllegalArgumentException, SessionClosedException {

        subscribe(client, topicSelectorParser.parse(requireNonNull(topics, "topics is null")), callback);
    }

    @Override
    public void subscribe(
            SessionId client,
            TopicSelector topics,
            SubscriptionCallback callback)
        throws SessionClosedException {

        // The plain callback doubles as the context, and SUBSCRIPTION_CONTEXT_CALLBACK_ADAPTER
        // forwards events to it, so this overload shares the context-based path below.
        subscribe(client, topics, requireNonNull(callback, "callback is null"),
                SUBSCRIPTION_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void subscribe(
            SessionId client,
            String topics,
            C context,
            SubscriptionContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        subscribe(client, topicSelectorParser.parse(requireNonNull(topics, "topics is null")), context, callback);
    }

    @Override
    public <C> void subscribe(
            SessionId client,
            TopicSelector topics,
            final C context,
            final SubscriptionContextCallback<C> callback)
        throws SessionClosedException {

        // Checked up front because the callback is only used later inside the response handlers.
        // Without this check, a null would be accepted and would fail only with a
        // NullPointerException when the reply arrived.
        requireNonNull(callback, "callback is null");

        // The session ID and the selector are null-checked inside dispatchRequest.
        dispatchRequest(client, topics, subscriber, new ReferenceCallback<Void>() {
            @Override
            public void onResponse(Void response) {
                // Success passes only the caller's context, because the subscribe response carries
                // no value.
                callback.onComplete(context);
            }

            @Override
            public void onFailure(Throwable reason) {
                // A failed request is first reported to the session's error handler, and then the
                // callback is told the request was discarded; the callback itself never receives
                // the failure reason.
                internalSession().getErrorHandler().notifyError(new SessionErrorImpl(reason.toString(), reason));
                callback.onDiscard(context);
            }
        });
    }

    @Override
    public CompletableFuture<?> unsubscribe(SessionId client, String topics)
        throws IllegalArgumentException, SessionClosedException {

        // Parses before delegating, exactly as the matching subscribe overload does.
        return unsubscribe(client, topicSelectorParser.parse(requireNonNull(topics, "topics is null")));
    }

    @Override
    public CompletableFuture<?> unsubscribe(SessionId sessionId, TopicSelector topics)
        throws SessionClosedException {

        final TopicSelector selector = requireNonNull(topics, "topics is null");

        // Mirrors the future-returning subscribe, with the same null and cast rules, but uses the
        // unsubscribe service.
        return unsubscriber.sendCommand(
            new SubscriptionRequest(
                (InternalSessionId) requireNonNull(sessionId, "sessionId is null"),
                selector.getExpression())).thenApply(Functions.identity());
    }

    @Override
    public void unsubscribe(
            SessionId client,
            String topics,
            SubscriptionCallback callback)
        throws IllegalArgumentException, SessionClosedException {

        unsubscribe(client, topicSelectorParser.parse(requireNonNull(topics, "topics is null")), callback);
    }

    @Override
    public void unsubscribe(
            SessionId client,
            TopicSelector topics,
            SubscriptionCallback callback)
        throws SessionClosedException {

        // Reuses the shared context adapter, with the plain callback acting as its own context.
        unsubscribe(client, topics, requireNonNull(callback, "callback is null"),
                SUBSCRIPTION_CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void unsubscribe(
            SessionId client,
            String topics,
            C context,
            SubscriptionContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        unsubscribe(client, topicSelectorParser.parse(requireNonNull(topics, "topics is null")), context, callback);
    }

    @Override
    public <C> void unsubscribe(
            SessionId client,
            TopicSelector topics,
            final C context,
            final SubscriptionContextCallback<C> callback)
        throws SessionClosedException {

        // Rejects a null callback before any request is built, as subscribe does.
        requireNonNull(callback, "callback is null");

        // Same handling as subscribe, but against the unsubscribe service: success calls
        // onComplete, and failure goes to the error handler and then to onDiscard.
        dispatchRequest(client, topics, unsubscriber, new ReferenceCallback<Void>() {
            @Override
            public void onResponse(Void response) {
                callback.onComplete(context);
            }

            @Override
            public void onFailure(Throwable reason) {
                internalSession().getErrorHandler().notifyError(new SessionErrorImpl(reason.toString(), reason));
                callback.onDiscard(context);
            }
        });
    }

    /**
     * Static helper shared by subscribe and unsubscribe, which differ only in the service
     * reference they pass. It builds the SubscriptionRequest from the cast session ID and the
     * selector's expression, so a null session ID or selector throws NullPointerException here and
     * nothing is sent.
     */
    @SuppressWarnings("synthetic-access")
    private static void dispatchRequest(
        SessionId sessionId,
        TopicSelector selector,
        ServiceReference<SubscriptionRequest, Void> service,
        ReferenceCallback<Void> callback) {
        service.sendCommand(
            new SubscriptionRequest(
                (InternalSessionId) requireNonNull(sessionId, "sessionId is null"),
                requireNonNull(selector, "selector is null").getExpression()),
            callback);
    }

    @Override
    public CompletableFuture<SubscriptionByFilterResult> subscribeByFilter(String filter,
        String topics) throws IllegalArgumentException {
        // Topics are parsed before the filter is checked in the delegate, so a call with a bad
        // topics string and a null filter fails on the parse.
        final TopicSelector topicSelector =
                topicSelectorParser.parse(requireNonNull(topics, "topics is null"));

        return subscribeByFilter(filter, topicSelector);
    }

    @Override
    public CompletableFuture<SubscriptionByFilterResult> subscribeByFilter(String filter,
        TopicSelector topics) {
        // The filter string is sent as given, with no local parsing; only the topics are
        // converted, to the selector's expression.
        final SessionFilterAndTopicSelector sessionFilterAndTopicSelector =
            new SessionFilterAndTopicSelector(requireNonNull(filter, "filter is null"),
                requireNonNull(topics, "topics is null").getExpression());

        // The reply's count is read once through getCountChecked and captured in a lambda that
        // serves as the SubscriptionByFilterResult, so the result always reports that same number.
        return filterSubscriber.sendCommand(sessionFilterAndTopicSelector)
            .thenApply(countOrParserErrors -> {
                final int count = countOrParserErrors.getCountChecked();
                return () -> count;
            });
    }

    @Override
    public void subscribeByFilter(String filter, String topics, SubscriptionByFilterCallback callback)
        throws IllegalArgumentException, SessionClosedException {

        // Topics are parsed and the callback null-checked before delegating;
        // FILTER_SUBSCRIPTION_CALLBACK_ADAPTER turns the plain callback into the context.
        subscribeByFilter(
            filter,
            topicSelectorParser.parse(requireNonNull(topics, "topics is null")),
            requireNonNull(callback, "callback is null"),
            FILTER_SUBSCRIPTION_CALLBACK_ADAPTER);
    }

    @Override
    public void subscribeByFilter(String filter, TopicSelector topics,
        SubscriptionByFilterCallback callback) throws SessionClosedException {

        subscribeByFilter(
            filter,
            topics,
            requireNonNull(callback, "callback is null"),
            FILTER_SUBSCRIPTION_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void subscribeByFilter(String filter, String topics, final C context,
        final SubscriptionByFilterContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        subscribeByFilter(filter, topicSelectorParser.parse(requireNonNull(topics, "topics is null")), context,
                callback);
    }

    @Override
    public <C> void subscribeByFilter(String filter, TopicSelector topics, final C context,
        final SubscriptionByFilterContextCallback<C> callback)
        throws SessionClosedException {

        // A null callback is rejected before the request is built, so nothing is sent.
        requireNonNull(callback, "callback is null");

        final SessionFilterAndTopicSelector sessionFilterAndTopicSelector =
            new SessionFilterAndTopicSelector(requireNonNull(filter, "filter is null"),
                requireNonNull(topics, "topics is null").getExpression());

        filterSubscriber.sendCommand(sessionFilterAndTopicSelector,
            new ReferenceCallback<CountOrParserErrors>() {
                @Override
                public void onResponse(CountOrParserErrors response) {
                    // A reply takes one of two forms: either it has parser errors, which go to
                    // onRejected, or it has a count, which goes to onComplete. The two never both
                    // fire for one reply.
                    if (response.hasErrors()) {
                        callback.onRejected(context, response.getErrors());
                    } else {
                        callback.onComplete(context, response.getCount());
                    }
                }

                @Override
                public void onFailure(Throwable reason) {
                    // Request failures are converted to an ErrorReason and reported through
                    // onError. This differs from the session-ID operations, which use the session
                    // error handler and onDiscard.
                    callback.onError(context, localExceptionToErrorReason(reason));
                }
            });
    }

    @Override
    public CompletableFuture<SubscriptionByFilterResult> unsubscribeByFilter(String filter,
        String topics) throws IllegalArgumentException {
        final TopicSelector topicSelector =
            topicSelectorParser.parse(requireNonNull(topics, "topics is null"));

        // Same parse-then-delegate order as subscribeByFilter, so parse errors come before the
        // filter null check.
        return unsubscribeByFilter(filter, topicSelector);
    }

    @Override
    public CompletableFuture<SubscriptionByFilterResult> unsubscribeByFilter(String filter,
        TopicSelector topics) {
        final SessionFilterAndTopicSelector sessionFilterAndTopicSelector =
            new SessionFilterAndTopicSelector(requireNonNull(filter, "filter is null"),
                requireNonNull(topics, "topics is null").getExpression());

        // Same single read and lambda capture of the count as subscribeByFilter, but sent to the
        // filter unsubscribe service.
        return filterUnsubscriber.sendCommand(sessionFilterAndTopicSelector)
            .thenApply(countOrParserErrors -> {
                final int count = countOrParserErrors.getCountChecked();
                return () -> count;
            });
    }

    @Override
    public void unsubscribeByFilter(String filter, String topics, SubscriptionByFilterCallback callback)
        throws IllegalArgumentException, SessionClosedException {

        // Mirrors the plain-callback subscribeByFilter: parse, null-check the callback, then adapt
        // it as its own context.
        unsubscribeByFilter(
            filter,
            topicSelectorParser.parse(requireNonNull(topics, "topics is null")),
            requireNonNull(callback, "callback is null"),
            FILTER_SUBSCRIPTION_CALLBACK_ADAPTER);
    }

    @Override
    public void unsubscribeByFilter(String filter, TopicSelector topics,
        SubscriptionByFilterCallback callback) throws SessionClosedException {

        unsubscribeByFilter(
            filter,
            topics,
            requireNonNull(callback, "callback is null"),
            FILTER_SUBSCRIPTION_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void unsubscribeByFilter(String filter, String topics, final C context,
        final SubscriptionByFilterContextCallback<C> callback)
        throws IllegalArgumentException, SessionClosedException {

        unsubscribeByFilter(filter, topicSelectorParser.parse(requireNonNull(topics, "topics is null")), context,
                callback);
    }

    @Override
    public <C> void unsubscribeByFilter(String filter, TopicSelector topics, final C context,
        final SubscriptionByFilterContextCallback<C> callback)
        throws SessionClosedException {

        // Null callback rejected first, before the filter and topics checks below.
        requireNonNull(callback, "callback is null");

        final SessionFilterAndTopicSelector sessionFilterAndTopicSelector =
            new SessionFilterAndTopicSelector(requireNonNull(filter, "filter is null"),
                requireNonNull(topics, "topics is null").getExpression());

        // Reply handling matches subscribeByFilter: errors go to onRejected, otherwise the count
        // goes to onComplete, and failures become onError with a converted ErrorReason.
        filterUnsubscriber.sendCommand(sessionFilterAndTopicSelector,
            new ReferenceCallback<CountOrParserErrors>() {
                @Override
                public void onResponse(CountOrParserErrors response) {
                    if (response.hasErrors()) {
                        callback.onRejected(context, response.getErrors());
                    } else {
                        callback.onComplete(context, response.getCount());
                    }
                }

                @Override
                public void onFailure(Throwable reason) {
                    callback.onError(context, localExceptionToErrorReason(reason));
                }
            });
    }
}
