package com.dortaria.diffusion.client.features.control;

import com.dortaria.diffusion.client.features.ErrorReportsException;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Feature that allows remote server definitions to be created, listed,
 * checked and removed.
 */
public interface RemoteServers extends Feature {

    /**
     * Create a new remote server definition.
     *
     * @param name the name of the remote server
     * @param url the URL used to connect to the remote server
     * @param principal the principal used for the remote connection
     * @param credentials the credentials used for the remote connection
     * @param connectionOptions options for the remote connection
     * @return a future that completes with the created remote server
     */
    CompletableFuture<RemoteServer> createRemoteServer(
        String name,
        String url,
        String principal,
        Credentials credentials,
        Map<RemoteServer.ConnectionOption, String> connectionOptions);

    /**
     * List the remote server definitions.
     *
     * @return a future that completes with the remote servers
     */
    CompletableFuture<List<RemoteServer>> listRemoteServers();

    /**
     * Check the state of a remote server.
     *
     * @param name the name of the remote server
     * @return a future that completes with the result of the check
     */
    CompletableFuture<CheckRemoteServerResult> checkRemoteServer(String name);

    /**
     * Remove a remote server definition.
     *
     * @param name the name of the remote server
     * @return a future that completes when the server has been removed
     */
    CompletableFuture<Void> removeRemoteServer(String name);

    /**
     * A remote server definition.
     */
    interface RemoteServer {

        /**
         * @return the name of the remote server
         */
        String getName();

        /**
         * @return the URL used to connect to the remote server
         */
        String getUrl();

        /**
         * @return the principal used for the remote connection
         */
        String getPrincipal();

        /**
         * @return the options for the remote connection
         */
        Map<ConnectionOption, String> getConnectionOptions();

        /**
         * Options for the connection to a remote server.
         */
        enum ConnectionOption {
            /**
             * The connection timeout.
             */
            CONNECTION_TIMEOUT,
            /**
             * The input buffer size.
             */
            INPUT_BUFFER_SIZE,
            /**
             * The maximum queue size.
             */
            MAXIMUM_QUEUE_SIZE,
            /**
             * The output buffer size.
             */
            OUTPUT_BUFFER_SIZE,
            /**
             * The reconnection timeout.
             */
            RECONNECTION_TIMEOUT,
            /**
             * The recovery buffer size.
             */
            RECOVERY_BUFFER_SIZE,
            /**
             * The delay between connection retries.
             */
            RETRY_DELAY,
            /**
             * The write timeout.
             */
            WRITE_TIMEOUT
        }
    }

    /**
     * The result of checking a remote server.
     */
    interface CheckRemoteServerResult {

        /**
         * @return the state of the connection to the remote server
         */
        ConnectionState getConnectionState();

        /**
         * @return the reason for a failed connection, or null
         */
        String getFailureMessage();

        /**
         * The state of the connection to a remote server.
         */
        enum ConnectionState {
            /**
             * The remote server is not in use.
             */
            INACTIVE,
            /**
             * The remote server is connected.
             */
            CONNECTED,
            /**
             * The connection failed and is being retried.
             */
            RETRYING,
            /**
             * The connection failed.
             */
            FAILED,
            /**
             * No remote server of the given name exists.
             */
            MISSING
        }
    }

    /**
     * Exception thrown when a remote server of the same name already exists.
     */
    final class RemoteServerExistsException extends SessionException {

        /**
         * This value is fixed so serialized instances stay readable. Without it, the JVM derives
         * one from the class shape, and any change to the class would then break deserialization
         * of earlier instances.
         */
        private static final long serialVersionUID = 2837419043558612774L;

        /**
         * Constructor.
         *
         * @param message the exception message
         */
        public RemoteServerExistsException(String message) {
            // Only the message is carried. The exception type itself tells the caller that a
            // remote server definition with that name already exists, so no extra fields are
            // needed.
            super(message);
        }
    }

    /**
     * Exception thrown when the options of a new remote server are rejected.
     */
    final class RemoteServerOptionsException extends ErrorReportsException {

        /**
         * Each serializable class needs its own fixed value. This one is independent of the one in
         * RemoteServerExistsException, although both classes sit in the same interface.
         */
        private static final long serialVersionUID = -4411630929373862058L;

        /**
         * Constructor.
         *
         * @param message the exception message
         * @param errors the reports of the invalid options
         */
        public RemoteServerOptionsException(String message, List<ErrorReport> errors) {
            // The reports are handed to ErrorReportsException rather than SessionException. That
            // way a single failure can describe several rejected connection options at once,
            // alongside the overall message.
            super(message, errors);
        }
    }
}
