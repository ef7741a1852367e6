package com.dortaria.diffusion.client.session;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An authenticated session with a particular Diffusion server.
 *
 */
public interface Session extends AutoCloseable {

    /**
     * The place-holder principal string used when the session is created
     * anonymously.
     */
    String ANONYMOUS = "";

    /**
     * The wildcard used to subscribe to all fixed key properties.
     */
    String ALL_FIXED_PROPERTIES = "*F";

    /**
     * The wildcard used to subscribe to all "user" properties.
     */
    String ALL_USER_PROPERTIES = "*U";

    // --- Known Diffusion property "standard" constant keys ---
    /** The id of the session. */
    String SESSION_ID = "$SessionId";

    /** The principal string that the session is associated with. */
    String PRINCIPAL = "$Principal";

    /** The name of the protocol connector used to create this session. */
    String CONNECTOR = "$Connector";

    /** The transport protocol used by the session. */
    String TRANSPORT = "$Transport";

    /**
     * The type of the client session connected, which may be a native client session, web session, etc.
     */
    String CLIENT_TYPE = "$ClientType";

    /** If known, the user's country. */
    String COUNTRY = "$Country";

    /** The preferred language of the session. */
    String LANGUAGE = "$Language";

    /** The name of the server in the cluster. */
    String SERVER_NAME = "$ServerName";

    /** The IP address of the client. */
    String CLIENT_IP = "$ClientIP";

    /** Latitude (in degrees) of the approximate position of the client. */
    String LATITUDE = "$Latitude";

    /** Longitude (in degrees) of the approximate position of the client. */
    String LONGITUDE = "$Longitude";

    /**
     * A timestamp (in milliseconds since the Unix epoch) of when the session
     * was started.
     */
    String START_TIME = "$StartTime";

    /** Comma-delimited user roles associated with the session. */
    String ROLES = "$Roles";

    /** MQTT Client identifier string. */
    String MQTT_CLIENT_ID = "$MQTTClientId";

    /** The gateway type. */
    String GATEWAY_TYPE = "$GatewayType";

    /** The id of the MQTT gateway. */
    String GATEWAY_ID = "$GatewayId";

    /**
     * Possible session lock scopes.
     */
    enum SessionLockScope {

        /**
         * The session lock is owned until explicitly unlocked or the current
         * connection to the Diffusion server is lost, whichever happens first.
         */
        UNLOCK_ON_CONNECTION_LOSS,

        /**
         * The session lock is owned until unlocked explicitly or the session is lost.
         */
        UNLOCK_ON_SESSION_LOSS
    }

    /**
     * Handler for session events.
     */
    interface Listener {

        /**
         * Called when the state of a session changes.
         *
         * @param session
         *            The session that has changed status.
         * @param oldState
         *            The state the session was previously in.
         * @param newState
         *            The new session state.
         */
        void onSessionStateChanged(Session session, State oldState, State newState);

        /**
         * A default implementation that simply logs the status change.
         */
        class Default implements Listener {

            /**
             * Loggers are keyed to the nested Default class, so its log level can be set apart
             * from the session's other loggers.
             */
            private static final Logger LOG = LoggerFactory.getLogger(Default.class);

            @Override
            public void onSessionStateChanged(Session session, State oldState, State newState) {
                // Logged at debug level, so state changes are invisible unless debug logging is
                // enabled for this class.
                LOG.debug("{} - Session {} state changed from {} to {}",
                        this,
                        session,
                        oldState,
                        newState);
            }
        }
    }

    /**
     * Listener for errors that occur while a session is open that are not tied to specific operations.
     *
     */
    interface ErrorHandler {
        /**
         * The callback on an error.
         *
         * @param session the session with which the error is associated
         * @param error the error
         */
        void onError(Session session, SessionError error);

        /**
         * A default implementation that logs the error.
         */
        class Default implements ErrorHandler {

            /**
             * Each nested Default has its own logger named after its own class.
             */
            private static final Logger LOG = LoggerFactory.getLogger(Default.class);

            @Override
            public void onError(Session session, SessionError error) {
                // Logged at error level, unlike state changes, because these errors are not
                // reported through any request's own callback.
                LOG.error("{} - An error occurred for session {}: {}", this, session, error);
            }
        }
    }

    /**
     * The state of the session.
     */
    enum State {
        /**
         * The session is currently trying to connect to the Diffusion server.
         */
        CONNECTING(false, false, false),

        /**
         * The session is authenticated and currently in an open connection to the Diffusion server.
         */
        CONNECTED_ACTIVE(true, false, false),

        /**
         * The connection has been lost and the session is attempting to recover it.
         */
        RECOVERING_RECONNECT(false, true, false),

        /**
         * Instance has been closed by the client.
         */
        CLOSED_BY_CLIENT(false, false, true),

        /**
         * Instance has been closed by the server.
         */
        CLOSED_BY_SERVER(false, false, true),

        /**
         * Instance has been closed because of a failure.
         */
        CLOSED_FAILED(false, false, true);

        /**
         * Exactly one of the three flags is true for the connected, recovering and closed states;
         * CONNECTING has all three false, so none of isConnected, isRecovering or isClosed returns
         * true while connecting.
         */
        private final boolean thisIsConnected;
        private final boolean thisIsRecovering;
        private final boolean thisIsClosed;

        /**
         * Arguments run connected, recovering, closed; swapping two would silently change what the
         * state queries report.
         */
        State(boolean connected, boolean recovering, boolean closed) {
            thisIsConnected = connected;
            thisIsRecovering = recovering;
            thisIsClosed = closed;
        }

        /**
         * Indicates if the state implies an active connection to a Diffusion server.
         *
         * @return {@code true} if the state implies an active connection to a Diffusion server.
         */
        public boolean isConnected() {
            return thisIsConnected;
        }

        /**
         * Indicates if the state implies a recovering connection to a Diffusion server.
         *
         * @return {@code true} if the state implies a recovering connection to a Diffusion server.
         */
        public boolean isRecovering() {
            return thisIsRecovering;
        }

        /**
         * Indicates if the state implies a closed connection to a Diffusion server.
         *
         * @return {@code true} if the state implies a closed connection to a Diffusion server.
         */
        public boolean isClosed() {
            return thisIsClosed;
        }
    }

    /**
     * An error that has occurred within a session.
     * <p>
     * This relates to errors that are unsolicited and are not related to requests.
     *
     */
    interface SessionError {

        /**
         * The message describing the error.
         *
         * @return The error message.
         */
        String getMessage();

        /**
         * Redeclared so implementations are expected to give a readable form, which the default
         * error handler puts straight into its log line.
         */
        @Override
        String toString();
    }

    /**
     * A representation of a lock held on a session.
     * <p>
     * A session may relinquish a session lock explicitly via the {@link #unlock()}
     * method, or implicitly depending on the {@link SessionLockScope scope} in which the lock was acquired.
     *
     */
    interface SessionLock {

        /**
         * @return The name of the lock.
         */
        String getName();

        /**
         * @return The lock sequence.
         */
        long getSequence();

        /**
         * @return {@code True} if the session currently owns the lock.
         */
        boolean isOwned();

        /**
         * @return The scope in which the lock was acquired.
         */
        SessionLockScope getScope();

        /**
         * Release the lock.
         *
         * @return A {@link CompletableFuture} that completes with {@code true} if the lock was released.
         */
        CompletableFuture<Boolean> unlock();
    }

    /**
     * Returns the ID of this session.
     *
     * @return The ID of this session.
     */
    SessionId getSessionId();

    /**
     * Returns the principal string for this session.
     *
     * @return The principal string for this session.
     */
    String getPrincipal();

    /**
     * Returns the attributes of this session.
     *
     * @return The attributes of this session.
     */
    SessionAttributes getAttributes();

    /**
     * Returns the state of this session.
     *
     * @return The state of this session.
     */
    State getState();

    /**
     * Closes the session.
     */
    @Override
    void close();

    /**
     * Adds a listener for changes in the state of this session.
     *
     * @param listener The listener to add.
     * @see Session.Listener
     */
    void addListener(Listener listener);

    /**
     * Removes a listener for changes in the state of this session.
     *
     * @param listener The listener to remove.
     */
    void removeListener(Listener listener);

    /**
     * Obtain an instance of a feature interface.
     *
     * @param <T> feature interface type
     * @param featureType The feature interface type {@link Class}.
     * @return An implementation of the feature interface for requested server.
     * @throws IllegalArgumentException
     *             If the feature interface type is not from this library.
     * @throws UnsupportedOperationException
     *             If the feature with the given feature type is not supported.
     */
    <T extends Feature> T feature(Class<T> featureType) throws IllegalArgumentException, UnsupportedOperationException;

    /**
     * Acquires a distributed session lock for the current session.
     *
     * @param lockName
     *            the name of the lock to acquire
     * @return a future that will complete with the session lock upon successful acquisition
     */
    CompletableFuture<SessionLock> lock(String lockName);

    /**
     * Acquires a distributed session lock for the current session.
     *
     * @param lockName
     *            the name of the lock to acquire
     * @param scope
     *            the lock scope
     * @return a future that will complete with the session lock upon successful acquisition
     */
    CompletableFuture<SessionLock> lock(String lockName, SessionLockScope scope);

}
