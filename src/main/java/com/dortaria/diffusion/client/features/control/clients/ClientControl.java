package com.dortaria.diffusion.client.features.control.clients;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.features.Callback;
import com.dortaria.diffusion.client.features.ContextCallback;
import com.dortaria.diffusion.client.features.RegisteredHandler;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Feature that allows a session to monitor and control other sessions.
 */
public interface ClientControl extends Feature {

    /**
     * Register a stream to receive session property events.
     *
     * @param listener the stream to register
     * @param requiredProperties the properties to be reported
     * @return a future that completes with the registration of the stream
     */
    CompletableFuture<Registration> setSessionPropertiesListener(
        SessionPropertiesStream listener,
        String... requiredProperties);

    /**
     * Register a listener to receive session property events.
     *
     * @param listener the listener to register
     * @param requiredProperties the properties to be reported
     * @throws SessionClosedException if the session is closed
     */
    void setSessionPropertiesListener(
        SessionPropertiesListener listener,
        String... requiredProperties) throws SessionClosedException;

    /**
     * Get properties of a session.
     *
     * @param sessionId the session
     * @param requiredProperties the properties to get
     * @return a future that completes with the properties
     */
    CompletableFuture<Map<String, String>> getSessionProperties(
        SessionId sessionId,
        Collection<String> requiredProperties);

    /**
     * Get properties of a session.
     *
     * @param sessionId the session
     * @param requiredProperties the properties to get
     * @param callback the callback to notify with the properties
     * @throws SessionClosedException if the session is closed
     */
    void getSessionProperties(
        SessionId sessionId,
        Collection<String> requiredProperties,
        SessionPropertiesCallback callback) throws SessionClosedException;

    /**
     * Get properties of a session, with a context.
     *
     * @param sessionId the session
     * @param requiredProperties the properties to get
     * @param context the context passed to the callback
     * @param callback the callback to notify with the properties
     * @param <C> the context type
     * @throws SessionClosedException if the session is closed
     */
    <C> void getSessionProperties(
        SessionId sessionId,
        Collection<String> requiredProperties,
        C context,
        SessionPropertiesContextCallback<C> callback) throws SessionClosedException;

    /**
     * Set properties of a session. A null value removes the property.
     *
     * @param sessionId the session
     * @param properties the properties to set
     * @return a future that completes with the previous values of the properties
     *         that were changed, null for those that were added
     */
    CompletableFuture<Map<String, String>> setSessionProperties(
        SessionId sessionId,
        Map<String, String> properties);

    /**
     * Set properties of the sessions selected by a filter. A null value
     * removes the property.
     *
     * @param filter the session filter
     * @param properties the properties to set
     * @return a future that completes with the result of the operation
     */
    CompletableFuture<SessionFilterOperationResult> setSessionProperties(
        String filter,
        Map<String, String> properties);

    /**
     * Register a stream to receive queue events.
     *
     * @param handler the stream to register
     * @return a future that completes with the registration of the stream
     */
    CompletableFuture<Registration> setQueueEventHandler(QueueEventStream handler);

    /**
     * Register a handler to receive queue events.
     *
     * @param handler the handler to register
     * @throws SessionClosedException if the session is closed
     */
    void setQueueEventHandler(QueueEventHandler handler) throws SessionClosedException;

    /**
     * Close a session.
     *
     * @param sessionId the session to close
     * @return a future that completes when the session has been closed
     */
    CompletableFuture<?> close(SessionId sessionId);

    /**
     * Close the sessions selected by a filter.
     *
     * @param filter the session filter
     * @return a future that completes with the result of the operation
     */
    CompletableFuture<SessionFilterOperationResult> close(String filter);

    /**
     * Close a session.
     *
     * @param sessionId the session to close
     * @param callback the callback to notify
     * @throws SessionClosedException if this session is closed
     */
    void close(SessionId sessionId, ClientCallback callback) throws SessionClosedException;

    /**
     * Close a session, with a context.
     *
     * @param sessionId the session to close
     * @param context the context passed to the callback
     * @param callback the callback to notify
     * @param <C> the context type
     * @throws SessionClosedException if this session is closed
     */
    <C> void close(
        SessionId sessionId,
        C context,
        ClientContextCallback<C> callback) throws SessionClosedException;

    /**
     * Turn conflation of a session's queue on or off.
     *
     * @param sessionId the session
     * @param conflate true to conflate
     * @return a future that completes when the change has been made
     */
    CompletableFuture<?> setConflated(SessionId sessionId, boolean conflate);

    /**
     * Turn conflation on or off for the sessions selected by a filter.
     *
     * @param filter the session filter
     * @param conflate true to conflate
     * @return a future that completes with the result of the operation
     */
    CompletableFuture<SessionFilterOperationResult> setConflated(String filter, boolean conflate);

    /**
     * Turn conflation of a session's queue on or off.
     *
     * @param sessionId the session
     * @param conflate true to conflate
     * @param callback the callback to notify
     */
    void setConflated(SessionId sessionId, boolean conflate, ClientCallback callback);

    /**
     * Turn conflation of a session's queue on or off, with a context.
     *
     * @param sessionId the session
     * @param conflate true to conflate
     * @param context the context passed to the callback
     * @param callback the callback to notify
     * @param <C> the context type
     */
    <C> void setConflated(
        SessionId sessionId,
        boolean conflate,
        C context,
        ClientContextCallback<C> callback);

    /**
     * Parse a session identifier.
     *
     * @param sessionIdAsString the string form of a session identifier
     * @return the session identifier
     * @throws IllegalArgumentException if the string is not a session identifier
     */
    SessionId sessionIdFromString(String sessionIdAsString) throws IllegalArgumentException;

    /**
     * Change the roles of a session.
     *
     * @param sessionId the session
     * @param rolesToRemove the roles to remove
     * @param rolesToAdd the roles to add
     * @return a future that completes when the roles have been changed
     * @throws IllegalArgumentException if both sets are empty or they share a role
     */
    CompletableFuture<?> changeRoles(
        SessionId sessionId,
        Set<String> rolesToRemove,
        Set<String> rolesToAdd) throws IllegalArgumentException;

    /**
     * Change the roles of the sessions selected by a filter.
     *
     * @param filter the session filter
     * @param rolesToRemove the roles to remove
     * @param rolesToAdd the roles to add
     * @return a future that completes with the number of sessions selected
     * @throws IllegalArgumentException if both sets are empty or they share a role
     */
    CompletableFuture<Integer> changeRoles(
        String filter,
        Set<String> rolesToRemove,
        Set<String> rolesToAdd) throws IllegalArgumentException;

    /**
     * The reason a session was closed.
     */
    enum CloseReason {
        /**
         * The connection to the session was lost.
         */
        CONNECTION_LOST,
        /**
         * An I/O error occurred on the connection.
         */
        IO_EXCEPTION,
        /**
         * The session did not respond.
         */
        CLIENT_UNRESPONSIVE,
        /**
         * The session's message queue reached its limit.
         */
        MESSAGE_QUEUE_LIMIT_REACHED,
        /**
         * The session closed itself.
         */
        CLOSED_BY_CLIENT,
        /**
         * A message was too large.
         */
        MESSAGE_TOO_LARGE,
        /**
         * An internal error occurred.
         */
        INTERNAL_ERROR,
        /**
         * An invalid message was received from the session.
         */
        INVALID_INBOUND_MESSAGE,
        /**
         * The connection was aborted.
         */
        ABORTED,
        /**
         * Messages to the session were lost.
         */
        LOST_MESSAGES,
        /**
         * The server is closing.
         */
        SERVER_CLOSING,
        /**
         * The session was closed by a control session.
         */
        CLOSED_BY_CONTROLLER,
        /**
         * The session failed over to another server.
         */
        FAILED_OVER
    }

    /**
     * The result of an operation on the sessions selected by a filter.
     */
    interface SessionFilterOperationResult {

        /**
         * @return the number of sessions selected by the filter
         */
        int selected();
    }

    /**
     * Callback for a session control operation.
     */
    interface ClientCallback extends Callback {

        /**
         * Called when the operation has completed.
         */
        void onComplete();
    }

    /**
     * Callback for a session control operation, with a context.
     *
     * @param <C> the context type
     */
    interface ClientContextCallback<C> extends ContextCallback<C> {

        /**
         * Called when the operation has completed.
         *
         * @param context the context
         */
        void onComplete(C context);
    }

    /**
     * Callback for a request for session properties.
     */
    interface SessionPropertiesCallback extends com.dortaria.diffusion.client.callbacks.Callback {

        /**
         * Called with the properties of the session.
         *
         * @param sessionId the session
         * @param properties the properties
         */
        void onReply(SessionId sessionId, Map<String, String> properties);

        /**
         * Called when the session is not known to the server.
         *
         * @param sessionId the session
         */
        void onUnknownSession(SessionId sessionId);
    }

    /**
     * Callback for a request for session properties, with a context.
     *
     * @param <C> the context type
     */
    interface SessionPropertiesContextCallback<C>
        extends com.dortaria.diffusion.client.callbacks.ContextCallback<C> {

        /**
         * Called with the properties of the session.
         *
         * @param context the context
         * @param sessionId the session
         * @param properties the properties
         */
        void onReply(C context, SessionId sessionId, Map<String, String> properties);

        /**
         * Called when the session is not known to the server.
         *
         * @param context the context
         * @param sessionId the session
         */
        void onUnknownSession(C context, SessionId sessionId);
    }

    /**
     * Handler for queue events.
     */
    interface QueueEventHandler {

        /**
         * Called when the handler has been registered.
         *
         * @param registeredHandler the registration, which can be closed
         */
        void onActive(RegisteredHandler registeredHandler);

        /**
         * Called when a session's queue crosses its upper threshold.
         *
         * @param sessionId the session
         * @param policy the queue policy
         */
        void onUpperThresholdCrossed(SessionId sessionId, MessageQueuePolicy policy);

        /**
         * Called when a session's queue crosses its lower threshold.
         *
         * @param sessionId the session
         * @param policy the queue policy
         */
        void onLowerThresholdCrossed(SessionId sessionId, MessageQueuePolicy policy);

        /**
         * Called when the handler has been closed.
         */
        void onClose();
    }

    /**
     * Stream of queue events.
     */
    interface QueueEventStream extends Stream {

        /**
         * Called when a session's queue crosses its upper threshold.
         *
         * @param sessionId the session
         * @param policy the queue policy
         */
        void onUpperThresholdCrossed(SessionId sessionId, MessageQueuePolicy policy);

        /**
         * Called when a session's queue crosses its lower threshold.
         *
         * @param sessionId the session
         * @param policy the queue policy
         */
        void onLowerThresholdCrossed(SessionId sessionId, MessageQueuePolicy policy);
    }

    /**
     * Listener for session property events.
     */
    interface SessionPropertiesListener {

        /**
         * Called when the listener has been registered.
         *
         * @param registeredHandler the registration, which can be closed
         */
        void onRegistered(RegisteredHandler registeredHandler);

        /**
         * Called when a session opens.
         *
         * @param sessionId the session
         * @param properties the session's properties
         */
        void onSessionOpen(SessionId sessionId, Map<String, String> properties);

        /**
         * Called when an event occurs for a session.
         *
         * @param sessionId the session
         * @param eventType the type of event
         * @param properties the session's properties
         * @param previousValues the previous values of changed properties
         */
        void onSessionEvent(
            SessionId sessionId,
            EventType eventType,
            Map<String, String> properties,
            Map<String, String> previousValues);

        /**
         * Called when a session closes.
         *
         * @param sessionId the session
         * @param properties the session's properties
         * @param closeReason why the session closed
         */
        void onSessionClose(
            SessionId sessionId,
            Map<String, String> properties,
            CloseReason closeReason);

        /**
         * Called when the listener has been closed.
         */
        void onClose();

        /**
         * Called when the listener fails.
         *
         * @param errorReason the reason for the failure
         */
        void onError(ErrorReason errorReason);

        /**
         * The type of a session event.
         */
        enum EventType {
            /**
             * The session's properties were updated.
             */
            UPDATED,
            /**
             * The session reconnected.
             */
            RECONNECTED,
            /**
             * The session failed over to another server.
             */
            FAILED_OVER,
            /**
             * The session disconnected.
             */
            DISCONNECTED
        }
    }

    /**
     * Stream of session property events.
     */
    interface SessionPropertiesStream extends Stream {

        /**
         * Called when a session opens.
         *
         * @param sessionId the session
         * @param properties the session's properties
         */
        void onSessionOpen(SessionId sessionId, Map<String, String> properties);

        /**
         * Called when an event occurs for a session.
         *
         * @param sessionId the session
         * @param eventType the type of event
         * @param properties the session's properties
         * @param previousValues the previous values of changed properties
         */
        void onSessionEvent(
            SessionId sessionId,
            EventType eventType,
            Map<String, String> properties,
            Map<String, String> previousValues);

        /**
         * Called when a session closes.
         *
         * @param sessionId the session
         * @param properties the session's properties
         * @param closeReason why the session closed
         */
        void onSessionClose(
            SessionId sessionId,
            Map<String, String> properties,
            CloseReason closeReason);

        /**
         * The type of a session event.
         */
        enum EventType {
            /**
             * The session's properties were updated.
             */
            UPDATED,
            /**
             * The session reconnected.
             */
            RECONNECTED,
            /**
             * The session failed over to another server.
             */
            FAILED_OVER,
            /**
             * The session disconnected.
             */
            DISCONNECTED
        }
    }
}
