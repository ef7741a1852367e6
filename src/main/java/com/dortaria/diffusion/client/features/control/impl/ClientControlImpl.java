/*
 * Sends client-control commands to the server: closing sessions, changing queue conflation,
 * changing authorisation roles, and getting or setting session properties. It does this through
 * service references that the constructor obtains once from the session's service locator. Close,
 * conflation, role and property-setting operations each have a single-session form taking a
 * SessionId and a filter form taking a filter string, and the filter form resolves to a count read
 * from CountOrParserErrors. Callback-style overloads delegate to their context-callback overloads
 * by passing the plain callback as the context, with a static adapter that forwards each event to
 * it. Listener and queue-event handler registration is delegated to registration objects given at
 * construction.
 */
package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.QueueEventHandlerRegistration;
import com.dortaria.diffusion.client.internal.services.SessionPropertiesRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.ChangeAuthorisationRolesRequest;
import com.dortaria.diffusion.command.commands.control.client.CloseClientRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetClientQueueConflationRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesFilterRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * {@link ClientControl} implementation.
 */
@Immutable
public class ClientControlImpl extends AbstractFeature implements
        InternalClientControl {

    /**
     * Holds no state, so one instance serves every ClientControlImpl. When a ClientCallback is
     * passed as the context, the adapter turns onComplete and onDiscard with that context into the
     * no-argument calls on it.
     */
    private final static ClientContextCallback<ClientCallback> CLIENT_CONTEXT_CALLBACK_ADAPTER = new ClientContextCallbackAdapter();

    /**
     * Same pattern for session properties. The SessionPropertiesCallback travels as the context,
     * and the adapter forwards onError, onReply and onUnknownSession to it without the context
     * argument.
     */
    private final static SessionPropertiesContextCallback<SessionPropertiesCallback> SESSION_PROPERTIES_CONTEXT_CALLBACK_ADAPTER = new SessionPropertiesContextCallbackAdapter();

    /**
     * Registration is delegated to these objects; this class only null-checks the handler or
     * listener and passes it on.
     */
    private final QueueEventHandlerRegistration queueEventHandlerRegistration;
    private final SessionPropertiesRegistration sessionPropertiesRegistration;

    /**
     * Each reference is typed by its request and response. Single-session close, conflation and
     * role changes answer with Void, while the filter variants answer with CountOrParserErrors.
     */
    private final ServiceReference<SetClientQueueConflationRequest, Void> conflateService;
    private final ServiceReference<SetClientQueueConflationFilterRequest, CountOrParserErrors> conflateFilterService;
    private final ServiceReference<CloseClientRequest, Void> closeService;
    private final ServiceReference<ChangeAuthorisationRolesFilterRequest, CountOrParserErrors> changeRolesFilterService;
    private final ServiceReference<ChangeAuthorisationRolesRequest, Void> changeRolesService;
    private final ServiceReference<SetSessionPropertiesRequest, SetSessionPropertiesResult> setSessionPropertiesService;
    private final ServiceReference<SetSessionPropertiesFilterRequest, CountOrParserErrors> setSessionFilterService;
    private final ServiceReference<GetSessionPropertiesRequest, GetSessionPropertiesResult> getSessionPropertiesService;
    /**
     * Closing by filter sends the bare filter string as the request, whereas the other filter
     * services wrap the filter in a request object.
     */
    private final ServiceReference<String, CountOrParserErrors> closeFilterService;
    /**
     * Pairs the session-fetch service with the client's maximum message size. One instance is
     * shared by every request made through sessionFetchRequest.
     */
    private final SessionFetchContext sessionFetchContext;

    /**
     * Constructor.
     *
     * @param client the client
     * @param session the session
     * @param queueEventHandlerRegistration registration for queue event
     *  handlers
     * @param sessionPropertiesRegistration  registration for session
     *  properties handlers
     */
    public ClientControlImpl(
            Session client,
            InternalSession session,
            QueueEventHandlerRegistration queueEventHandlerRegistration,
            SessionPropertiesRegistration sessionPropertiesRegistration) {

        super( client, session );
        this.queueEventHandlerRegistration = queueEventHandlerRegistration;
        this.sessionPropertiesRegistration = sessionPropertiesRegistration;

        // Every service reference is obtained once here, so the public methods only build requests
        // and send commands.
        final ServiceLocator serviceLocator = session.getServiceLocator();

        this.closeService = serviceLocator.obtainService(StandardServices.CLOSE_CLIENT);
        this.conflateService = serviceLocator.obtainService(StandardServices.SET_CLIENT_CONFLATION);
        this.changeRolesFilterService = serviceLocator.obtainService(StandardServices.CHANGE_AUTHORISATION_ROLES_FILTER);
        this.changeRolesService = serviceLocator.obtainService(StandardServices.CHANGE_AUTHORISATION_ROLES);
        this.setSessionPropertiesService =
            serviceLocator.obtainService(StandardServices.SET_SESSION_PROPERTIES);
        this.setSessionFilterService =
            serviceLocator.obtainService(StandardServices.SET_SESSION_PROPERTIES_FILTER);
        this.getSessionPropertiesService =
            serviceLocator.obtainService(StandardServices.GET_SESSION_PROPERTIES); 
        this.closeFilterService = serviceLocator.obtainService(StandardServices.CLOSE_CLIENT_FILTER);
        this.conflateFilterService = serviceLocator.obtainService(StandardServices.SET_CLIENT_CONFLATION_FILTER);
        // The maximum message size is read from the client's attributes once, at construction, and
        // kept in the fetch context.
        this.sessionFetchContext = new SessionFetchContext(
            serviceLocator.obtainService(StandardServices.SESSION_FETCH),
            client.getAttributes().getMaximumMessageSize());
        
    }

    /**
     * The listener is null-checked and the required property names are gathered into an immutable
     * set before registering. Applying the identity function gives a future with the same result,
     * typed as CompletableFuture<Registration>.
     */
    @Override
    public CompletableFuture<Registration> setSessionPropertiesListener(
        SessionPropertiesStream listener,
        String... requiredProperties) {
        return this.sessionPropertiesRegistration
            .register(
                ImmutableSet.of(requiredProperties),
                Objects.requireNonNull(listener, "listener is null"))
            .thenApply(Functions.identity());
    }

    /**
     * Callback-style variant that performs the same registration but ignores the future returned
     * by register.
     */
    @Override
    public void setSessionPropertiesListener( 
        SessionPropertiesListener listener,
        String... requiredProperties)
        throws SessionClosedException {

        this.sessionPropertiesRegistration.register(
            ImmutableSet.of(requiredProperties),
            Objects.requireNonNull(listener, "listener is null"));
    }

    /**
     * Sends one request for a single session. The sessionId is checked and cast first, then the
     * required names are null-checked and copied into an immutable set. The returned map is taken
     * from the result by getPropertiesChecked.
     */
    @Override
    public CompletableFuture<Map<String, String>> getSessionProperties(
        SessionId sessionId,
        Collection<String> requiredProperties) {

        return this.getSessionPropertiesService.sendCommand(
                new GetSessionPropertiesRequest(
                    toInternalSessionId(sessionId),
                    ImmutableSet.from(
                        Objects.requireNonNull(
                            requiredProperties,
                            "requiredProperties is null"
                        ))))
            .thenApply(GetSessionPropertiesResult::getPropertiesChecked);
    }

    /**
     * The callback becomes the context and the shared adapter becomes the context callback, so the
     * callback receives calls without a context argument. It is null-checked here because the
     * target overload does not check its context.
     */
    @Override
    public void getSessionProperties(
        final SessionId sessionId,
        final Collection<String> requiredProperties,
        final SessionPropertiesCallback callback)
        throws SessionClosedException {

        this.getSessionProperties(
            sessionId,
            requiredProperties,
            Objects.requireNonNull(callback, "callback is null"),
            SESSION_PROPERTIES_CONTEXT_CALLBACK_ADAPTER);
    }

    /**
     * Required properties and callback are checked before anything is sent, and sessionId is
     * checked inside toInternalSessionId. The context is not checked and is handed back unchanged
     * on every callback.
     */
    @Override
    public <C> void getSessionProperties(
        SessionId sessionId,
        Collection<String> requiredProperties,
        C context,
        SessionPropertiesContextCallback<C> callback) throws SessionClosedException {

        Objects.requireNonNull(requiredProperties, "requiredProperties is null");
        Objects.requireNonNull( callback, "callback is null" );

        this.getSessionPropertiesService.sendCommand(new GetSessionPropertiesRequest(toInternalSessionId(sessionId),
                ImmutableSet.from(requiredProperties)),
                new ReferenceCallback<GetSessionPropertiesResult>() {
                    @Override
                    public void onResponse(GetSessionPropertiesResult result) {
                        // NO_SUCH_SESSION is compared by reference as a sentinel result. An
                        // unknown session therefore goes to onUnknownSession and never to onReply.
                        if (result == GetSessionPropertiesResult.NO_SUCH_SESSION) {
                            callback.onUnknownSession(context, sessionId);
                        } else {
                            callback.onReply(context, sessionId, result.getProperties());
                        }
                    }

                    @Override
                    public void onFailure(Throwable reason) {
                        // The throwable is converted to an ErrorReason, so the callback receives
                        // onError with a reason rather than the exception itself.
                        callback.onError(context, ErrorReasonException.localExceptionToErrorReason(reason));
                    }
                });
    }


    /**
     * A null value in the map means "remove". For example, {a=1, b=null} sends overwrite {a=1} and
     * remove [b]. The returned future resolves to getAllProperties of the server's result.
     */
    @Override
    public CompletableFuture<Map<String, String>> setSessionProperties(
        SessionId sessionId, Map<String, String> properties) {
        Objects.requireNonNull(properties, "properties is null");

        final Map<String,String> overwriteProperties = new HashMap<>();
        final List<String> removeProperties = new ArrayList<>();
        extractOverwriteAndRemoveProperties(properties, overwriteProperties, removeProperties);

        final CompletableFuture<SetSessionPropertiesResult> cf =
            this.setSessionPropertiesService.sendCommand(
                new SetSessionPropertiesRequest(
                    toInternalSessionId(sessionId),
                    overwriteProperties,
                    removeProperties));

        return cf.thenApply(SetSessionPropertiesResult::getAllProperties);
    }

    /**
     * Same null-means-remove split as the single-session form, applied to the sessions selected by
     * the filter. The count from getCountChecked is wrapped in a lambda that implements
     * SessionFilterOperationResult by returning that count.
     */
    @Override
    public CompletableFuture<SessionFilterOperationResult> setSessionProperties(
        String filter,
        Map<String, String> properties) {

        Objects.requireNonNull(filter, "filter is null");
        Objects.requireNonNull(properties, "properties is null");

        final Map<String,String> overwriteProperties = new HashMap<>();
        final List<String> removeProperties = new ArrayList<>();
        extractOverwriteAndRemoveProperties(properties, overwriteProperties, removeProperties);
        return this.setSessionFilterService
        .sendCommand(new SetSessionPropertiesFilterRequest(filter, overwriteProperties, removeProperties))
        .thenApply(CountOrParserErrors::getCountChecked)
        .thenApply(count -> () -> count);
    }

    /**
     * The caller supplies empty collections to fill. An empty input map leaves both empty, and the
     * callers still send the request.
     */
    private static void extractOverwriteAndRemoveProperties(
            Map<String, String> properties,
            Map<String, String> overwriteProperties,
            List<String> removeProperties) {
        for (final Map.Entry<String, String> entry : properties.entrySet()) {
            final String value = entry.getValue();
            if (value == null) {
                removeProperties.add(entry.getKey());
            } else {
                overwriteProperties.put(entry.getKey(), value);
            }
        }
    }

    /**
     * The handler is null-checked before registration, and the identity mapping types the future
     * as CompletableFuture<Registration>.
     */
    @Override
    public CompletableFuture<Registration> setQueueEventHandler(
            QueueEventStream queueEventHandler) {
        return this.queueEventHandlerRegistration
            .registerQueueEventHandler(
                Objects.requireNonNull(queueEventHandler, "handler is null"))
                .thenApply(Functions.identity());
    }

    /**
     * Callback-style variant that ignores the future returned by registerQueueEventHandler.
     */
    @Override
    public void setQueueEventHandler(
        QueueEventHandler queueEventHandler) throws SessionClosedException {

        this.queueEventHandlerRegistration.registerQueueEventHandler(
            Objects.requireNonNull(queueEventHandler, "handler is null")
        );
    }

    /**
     * The Void response is passed through unchanged. The sessionId is checked and cast before the
     * command is sent.
     */
    @Override
    public CompletableFuture<?> close(SessionId clientSessionId) {
        return this.closeService
            .sendCommand( new CloseClientRequest( toInternalSessionId( clientSessionId ) ) )
            .thenApply(Functions.identity());
    }

    /**
     * The count from getCountChecked becomes a SessionFilterOperationResult through a lambda
     * returning it.
     */
    @Override
    public CompletableFuture<SessionFilterOperationResult> close(String filter) {
        return this.closeFilterService
            .sendCommand(Objects.requireNonNull(filter, "filter is null"))
            .thenApply(CountOrParserErrors::getCountChecked)
            .thenApply(count -> () -> count);
    }


    /**
     * The callback travels as the context for the shared adapter. It is checked here because the
     * context is not checked downstream.
     */
    @Override
    public void close(
        final SessionId sessionId,
        final ClientCallback callback)
        throws SessionClosedException {

        this.close( sessionId,
            Objects.requireNonNull( callback, "callback is null" ),
            CLIENT_CONTEXT_CALLBACK_ADAPTER);
    }

    /**
     * The CallbackResponseHandler routes the response: success calls onComplete, and failure is
     * reported to the session error handler before onDiscard.
     */
    @Override
    public <C> void close(
        final SessionId sessionId,
        final C context,
        final ClientContextCallback<C> callback)
        throws SessionClosedException {

        this.closeService.sendCommand(
            new CloseClientRequest( toInternalSessionId( sessionId) ),
            new CallbackResponseHandler<C>(internalSession(), context,
                Objects.requireNonNull( callback, "callback is null" )));
    }

    /**
     * The request carries the cast session id and the requested conflation flag, and the Void
     * response is passed through unchanged.
     */
    @Override
    public CompletableFuture<?> setConflated(
        SessionId sessionId,
        boolean conflate) {

        return this.conflateService
            .sendCommand(new SetClientQueueConflationRequest(toInternalSessionId(sessionId), conflate))
            .thenApply(Functions.identity());
    }

    /**
     * The filter is checked before the request is built, and the count is wrapped as in the other
     * filter operations.
     */
    @Override
    public CompletableFuture<SessionFilterOperationResult> setConflated(
        String filter,
        boolean conflate) {

        return this.conflateFilterService
            .sendCommand(new SetClientQueueConflationFilterRequest(
                Objects.requireNonNull(filter, "filter is null"),
                conflate))
            .thenApply(CountOrParserErrors::getCountChecked)
            .thenApply(count -> () -> count);
    }


    /**
     * Delegates to the context overload with the callback as context and the shared adapter as the
     * context callback.
     */
    @Override
    public void setConflated(
        final SessionId sessionId,
        final boolean conflate,
        final ClientCallback callback) {

        this.setConflated(
            sessionId,
            conflate,
            Objects.requireNonNull( callback, "callback is null" ),
            CLIENT_CONTEXT_CALLBACK_ADAPTER);
    }

    /**
     * Completion and failure reach the callback through CallbackResponseHandler, as they do for
     * close.
     */
    @Override
    public <C> void setConflated(
        final SessionId sessionId,
        final boolean conflate,
        final C context,
        final ClientContextCallback<C> callback) {

        this.conflateService.sendCommand(
            new SetClientQueueConflationRequest(toInternalSessionId(sessionId), conflate),
            new CallbackResponseHandler<C>(internalSession(), context,
                Objects.requireNonNull( callback, "callback is null" )));
    }


    /**
     * The null check comes before the cast, so null gives NullPointerException. A SessionId whose
     * implementation is not an InternalSessionId gives ClassCastException.
     */
    private static InternalSessionId toInternalSessionId( SessionId sessionId ) {
        return (InternalSessionId) Objects.requireNonNull(sessionId, "sessionId is null");
    }

    private static class SessionPropertiesContextCallbackAdapter
        implements SessionPropertiesContextCallback<SessionPropertiesCallback> {

        @Override
        public void onError(SessionPropertiesCallback callback, ErrorReason errorReason) {
            callback.onError(errorReason);
        }

        @Override
        public void onReply(SessionPropertiesCallback callback, SessionId sessionId,
            Map<String, String> properties) {
            callback.onReply(sessionId, properties);
        }

        @Override
        public void onUnknownSession(SessionPropertiesCallback callback, SessionId sessionId) {
            callback.onUnknownSession(sessionId);
        }
    }

    /**
     * The adapter has no fields, so one instance is shared by all callers.
     */
    @Immutable
    private static class ClientContextCallbackAdapter implements ClientContextCallback<ClientCallback> {

        @Override
        public void onDiscard(ClientCallback callback) {
            callback.onDiscard();
        }

        @Override
        public void onComplete(ClientCallback callback) {
            callback.onComplete();
        }
    }

    /**
     * Bridges a Void command response to a ClientContextCallback, keeping the context and the
     * session so that failures can be reported to the session's error handler.
     */
    private final static class CallbackResponseHandler<C> implements ReferenceCallback<Void> {

        private final InternalSession internalSession;
        private final ClientContextCallback<C> callback;
        private final C context;

        CallbackResponseHandler(
            final InternalSession internalSession,
            final C context,
            final ClientContextCallback<C> callback ) {

            this.internalSession = internalSession;
            this.callback = callback;
            this.context = context;
        }

        @Override
        public void onResponse(Void response) {
            this.callback.onComplete(this.context);
        }

        /**
         * The failure goes first to the session's error handler as a SessionErrorImpl built from
         * the reason's text and the reason. The callback is then told only that the operation was
         * discarded and never sees the reason.
         */
        @Override
        public void onFailure(Throwable reason) {

            this.internalSession.getErrorHandler()
                .notifyError( new SessionErrorImpl(reason.toString(), reason) );

            this.callback.onDiscard(this.context);
        }

    }

    /**
     * A null string throws NullPointerException before parsing. Otherwise the result or exception
     * is whatever SessionIdImpl.parseString produces.
     */
    @Override
    public SessionId sessionIdFromString(String sessionIdAsString) throws IllegalArgumentException {
        return SessionIdImpl.parseString(Objects.requireNonNull( sessionIdAsString, "sessionIdAsString is null") );
    }

    /**
     * The role sets are validated synchronously before any command is sent. Invalid sets therefore
     * throw IllegalArgumentException from this call instead of failing the future.
     */
    @Override
    public CompletableFuture<?> changeRoles(
        SessionId sessionId,
        Set<String> rolesToRemove,
        Set<String> rolesToAdd) throws IllegalArgumentException {

        checkRolesSets(rolesToRemove, rolesToAdd);

        return this.changeRolesService.sendCommand(new ChangeAuthorisationRolesRequest(toInternalSessionId( sessionId ),
            rolesToRemove, rolesToAdd))
            .thenApply(Functions.identity());
    }

    /**
     * Unlike the other filter operations, this returns the bare Integer count from getCountChecked
     * instead of wrapping it in a SessionFilterOperationResult.
     */
    @Override
    public CompletableFuture<Integer> changeRoles(
        String filter,
        Set<String> rolesToRemove,
        Set<String> rolesToAdd) throws IllegalArgumentException {

        Objects.requireNonNull( filter, "filter is null");
        checkRolesSets(rolesToRemove, rolesToAdd);

        return this.changeRolesFilterService
            .sendCommand(
                new ChangeAuthorisationRolesFilterRequest(
                    filter, rolesToRemove, rolesToAdd))
            .thenApply(CountOrParserErrors::getCountChecked);
    }

    /**
     * For example, remove {a} with add {} passes, remove {} with add {} throws because both are
     * empty, and remove {a} with add {a, b} throws because a appears in both sets.
     */
    private static void checkRolesSets(Set<String> rolesToRemove,
        Set<String> rolesToAdd) throws IllegalArgumentException {
        Objects.requireNonNull( rolesToRemove, "rolesToRemove is null");
        Objects.requireNonNull( rolesToAdd, "rolesToAdd is null");

        if (rolesToRemove.isEmpty() && rolesToAdd.isEmpty()) {
            throw new IllegalArgumentException("Both rolesToRemove and rolesToAdd sets are empty");
        }

        if (!Collections.disjoint( rolesToRemove, rolesToAdd)) {
            throw new IllegalArgumentException("Sets rolesToRemove and rolesToAdd contain same role(s)");
        }
    }

    /**
     * Each call builds a new request object around the single fetch context created in the
     * constructor.
     */
    @Override
    public SessionFetchRequest sessionFetchRequest() {
        return new SessionFetchRequestImpl(this.sessionFetchContext);
    }

}
