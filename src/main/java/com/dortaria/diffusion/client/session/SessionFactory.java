package com.dortaria.diffusion.client.session;

import com.dortaria.diffusion.client.callbacks.Callback;
import com.dortaria.diffusion.client.callbacks.ContextCallback;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.types.Credentials;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.SSLContext;

/**
 * An object that allows the setting of various connection properties, providing
 * a fluent configuration session creation API.
 *
 */
public interface SessionFactory {

    /**
     * Registers a {@code SessionListener} to receive session status callbacks.
     *
     * @param sessionListener The object to notify of connect related events.
     *
     * @return {@code this}
     */
    SessionFactory listener(Session.Listener sessionListener);

    /**
     * Registers an {@code ErrorHandler} to receive session error callbacks.
     *
     * @param errorHandler The object to notify of errors related to the session.
     *
     * @return {@code this}
     */
    SessionFactory errorHandler(Session.ErrorHandler errorHandler);

    /**
     * Set the principal string to use for this connection. This string is
     * typically a username.
     *
     * @param principal
     *            The login name to use to identify the user of this session.
     * @return {@code this}
     */
    SessionFactory principal(String principal);

    /**
     * Sets no credentials for the session.
     *
     * @return {@code this}
     */
    SessionFactory noCredentials();

    /**
     * Set the object defining the credentials to use when creating the session.
     *
     * @param credentials The object defining how to encode the credentials.
     * @return {@code this}
     */
    SessionFactory credentials(Credentials credentials);

    /**
     * Set the password that will be used to authenticate this session.
     *
     * @param password
     *            The password to be used with this session.
     * @return {@code this}
     */
    SessionFactory password(String password);

    /**
     * Set the custom credentials that will be used to authenticate this session.
     *
     * @param data
     *            The data to be used with this session.
     * @return {@code this}
     */
    SessionFactory customCredentials(byte[] data);

    /**
     * The length of time (in milliseconds) that the session will wait for a
     * server to reply to a connect request before giving up.
     * <p>
     * Default is {@value SessionAttributes#DEFAULT_CONNECTION_TIMEOUT} ms.
     *
     * @param timeout
     *            The timeout required, in milliseconds.
     * @throws IllegalArgumentException
     *             If the timeout is invalid.
     * @return {@code this}
     * @see SessionAttributes#DEFAULT_CONNECTION_TIMEOUT
     */
    SessionFactory connectionTimeout(int timeout) throws IllegalArgumentException;

    /**
     * Disables the automatic reconnection attempts when a connection drops.
     *
     * @return {@code this}
     */
    SessionFactory noReconnection();

    /**
     * The length of time (in milliseconds) that a session will attempt to
     * reconnect to a server before it aborts and closes the session.
     * <p>
     * Default is {@value SessionAttributes#DEFAULT_RECONNECTION_TIMEOUT} ms.
     *
     * @param timeout
     *            The timeout required, in milliseconds.
     *
     * @throws IllegalArgumentException
     *             If the timeout is invalid.
     * @return {@code this}
     * @see SessionAttributes#DEFAULT_RECONNECTION_TIMEOUT
     */
    SessionFactory reconnectionTimeout(int timeout) throws IllegalArgumentException;

    /**
     * The reconnection strategy that dictates how long a session waits between
     * attempts to reconnect to a dropped connection.
     *
     * @param reconnectionStrategy
     *            The reconnection strategy.
     * @return {@code this}
     */
    SessionFactory reconnectionStrategy(ReconnectionStrategy reconnectionStrategy);

    /**
     * The size of the internal input buffer into which the client will read
     * data from the server.
     * <p>
     * The default size is {@value SessionAttributes#DEFAULT_INPUT_BUFFER_SIZE} bytes.
     *
     * @param size
     *            The size of the input buffer, in bytes.
     * @throws IllegalArgumentException
     *             If {@code size} is invalid.
     * @return {@code this}
     * @see SessionAttributes#DEFAULT_INPUT_BUFFER_SIZE
     */
    SessionFactory inputBufferSize(int size) throws IllegalArgumentException;

    /**
     * The size of the internal output buffer into which any output is written
     * ready for sending to the server.
     * <p>
     * The default size is {@value SessionAttributes#DEFAULT_OUTPUT_BUFFER_SIZE} bytes.
     *
     * @param size
     *            The size of the output buffer, in bytes.
     * @throws IllegalArgumentException
     *             If {@code size} is invalid.
     * @return {@code this}
     * @see SessionAttributes#DEFAULT_OUTPUT_BUFFER_SIZE
     */
    SessionFactory outputBufferSize(int size) throws IllegalArgumentException;

    /**
     * Set the local socket address that the client will bind to.
     *
     * @param localSocketAddress The local socket address
     * @return {@code this}
     */
    SessionFactory localSocketAddress(SocketAddress localSocketAddress);

    /**
     * Set an SSL context used to create SSL engine instance if a secure connection
     * is required for connecting to the server.
     *
     * @param sslContext used to create an SSL engine instance
     * @return {@code this}
     */
    SessionFactory sslContext(SSLContext sslContext);

    /**
     * Duration (in milliseconds) to be used as a write timeout on the underlying session.
     * <p>
     * Default is {@value SessionAttributes#DEFAULT_WRITE_TIMEOUT} ms.
     *
     * @param timeout
     *            The maximum duration of a write.
     * @throws IllegalArgumentException
     *             If the timeout is invalid.
     * @return {@code this}
     * @see SessionAttributes#DEFAULT_WRITE_TIMEOUT
     */
    SessionFactory writeTimeout(int timeout) throws IllegalArgumentException;

    /**
     * Sets the maximum message size (in bytes) that the client will accept from the server.
     * <p>
     * Default is {@value SessionAttributes#DEFAULT_MAXIMUM_MESSAGE_SIZE}.
     *
     * @param maximumMessageSize The maximum message size.
     * @return {@code this}
     * @see SessionAttributes#MAXIMUM_MESSAGE_SIZE_MIN
     * @see SessionAttributes#DEFAULT_MAXIMUM_MESSAGE_SIZE
     */
    SessionFactory maximumMessageSize(int maximumMessageSize)
        throws IllegalArgumentException;

    /**
     * Sets HTTP proxy details for the client.
     *
     * @param httpProxyHost    The name or IP address of an HTTP proxy to specify
     * @param httpProxyPort    The port number of an HTTP proxy to specify
     *
     * @return {@code this}
     */
    SessionFactory httpProxy(String httpProxyHost, int httpProxyPort)
        throws IllegalArgumentException;

    /**
     * Sets HTTP proxy details for the client.
     *
     * @param httpProxyHost   The name or IP address of an HTTP proxy to specify
     * @param httpProxyPort   The port number of an HTTP proxy to specify
     * @param httpProxyAuth   The HTTP proxy authentication type
     *
     * @return {@code this}
     */
    SessionFactory httpProxy(String httpProxyHost, int httpProxyPort, HTTPProxyAuthentication httpProxyAuth)
        throws IllegalArgumentException;

    /**
     * Applies an override record for the server host.
     *
     * @param serverHost The host to be overriden with.
     *
     * @return {@code this}
     * @throws IllegalArgumentException If supplied the server name is invalid.
     */
    SessionFactory serverHost(String serverHost) throws IllegalArgumentException;

    /**
     * Applies an override to the server port.
     *
     * @param serverPort The port to be overriden with.
     *
     * @return {@code this}
     * @throws IllegalArgumentException If supplied the server port number is invalid.
     */
    SessionFactory serverPort(int serverPort) throws IllegalArgumentException;

    /**
     * The transports that will be requested by the client.
     *
     * @param transports The list of requested transports (in priority order).
     * @return {@code this}
     * @throws IllegalArgumentException If the transports are invalid.
     */
    SessionFactory transports(SessionAttributes.Transport... transports) throws IllegalArgumentException;

    /**
     * Set the use of secure transport.
     *
     * @param secureTransport the secure transport flag
     * @return {@code this}
     */
    SessionFactory secureTransport(boolean secureTransport);

    /**
     * Sets the path component for HTTP request.
     * <p>
     * Default is {@value SessionAttributes#DEFAULT_REQUEST_PATH}.
     *
     * @param requestPath path component for HTTP request
     *
     * @return {@code this}
     */
    SessionFactory requestPath(String requestPath) throws IllegalArgumentException;

    /**
     * The size of the recovery buffer for client sessions on the server.
     *
     * @param recoveryBufferSize The size of the recovery buffer, in number of messages.
     * @throws IllegalArgumentException
     *             If the size is invalid.
     * @return {@code this}
     */
    SessionFactory recoveryBufferSize(int recoveryBufferSize) throws IllegalArgumentException;

    /**
     * Request a maximum size of the server-side session message queue.
     *
     * @param maximumQueueSize The maximum size of the server-side message queue, in number of messages.
     * @throws IllegalArgumentException
     *             If the size is invalid.
     * @return {@code this}
     */
    SessionFactory maximumQueueSize(int maximumQueueSize) throws IllegalArgumentException;

    /**
     * Sets start up user property that will be sent to the server during creation of a new session.
     *
     * @param key the property name
     * @param value the property value
     * @return {@code this}
     */
    SessionFactory property(String key, String value);

    /**
     * Sets start up user properties to be sent to the server during creation of a new session instead of currently
     * set properties.
     *
     * @param properties new properties.
     * @return {@code this}
     */
    SessionFactory properties(Map<String, String> properties);

    /**
     * Opens a session asynchronously.
     *
     * @return a future that will complete when the session is fully established, carrying the new session.
     */
    CompletableFuture<Session> openAsync();

    /**
     * Opens a session to the given URL asynchronously.
     *
     * @param url
     *            The URL to connect to in String format.
     * @return a future that will complete when the session is fully established, carrying the new session.
     */
    CompletableFuture<Session> openAsync(String url);

    /**
     * Opens a session to the given URL.
     *
     * @param url
     *            The URL to connect to in String format.
     * @return The session to use to interact with the server.
     * @throws IllegalStateException
     *             If this method has previously been called.
     * @throws IllegalArgumentException
     *             If the URL is not supported.
     * @throws SessionEstablishmentException
     *             If there is a problem connecting.
     * @throws SessionSecurityException
     *             If there is a problem with the credentials, or because the
     *             server refused to allow the session to be created.
     *
     */
    Session open(String url) throws IllegalArgumentException, IllegalStateException, SessionEstablishmentException,
        SessionSecurityException;

    /**
     * A callback for {@link #open(String, OpenCallback)}.
     */
    interface OpenCallback extends Callback {

        /**
         * Called when the session has been opened.
         *
         * @param session The session information.
         */
        void onOpened(Session session);
    }

    /**
     * Opens a session to the given URL, reporting the result to the callback.
     *
     * @param url      The URL to connect to in String format.
     * @param callback The handler to use to report the result.
     * @throws IllegalArgumentException
     *             If the URL is not supported.
     * @throws IllegalStateException
     *             If this method has previously been called.
     */
    void open(String url, OpenCallback callback) throws IllegalArgumentException, IllegalStateException;

    /**
     * Context callback for {@link #open(Object, OpenContextCallback)}.
     *
     * @param <C> The type of the context.
     */
    interface OpenContextCallback<C> extends ContextCallback<C> {

        /**
         * Called when the session has been opened.
         *
         * @param context The context.
         * @param session The session information.
         */
        void onOpened(C context, Session session);
    }

    /**
     * Context safe alternative to {@link #open(String, OpenCallback)}.
     *
     * @param <C>      The type of the context.
     * @param url      The URL to connect to in String format.
     * @param context  The context that will be passed to the handler.
     * @param handler  The handler to use to report the result.
     * @throws IllegalArgumentException
     *             If the URL is not supported.
     * @throws IllegalStateException
     *             If this method has previously been called.
     */
    <C> void open(String url, C context, OpenContextCallback<C> handler) throws IllegalArgumentException,
            IllegalStateException;

    /**
     * Opens a session.
     *
     * @return The session to use to interact with the server.
     * @throws IllegalStateException
     *             If this method has previously been called.
     * @throws SessionEstablishmentException
     *             If there is a problem connecting.
     * @throws SessionSecurityException
     *             If there is a problem with the credentials, or because the server refused to allow the session to be
     *             created.
     */
    Session open() throws IllegalStateException, SessionEstablishmentException, SessionSecurityException;

    /**
     * Opens a session, reporting the result to the callback.
     *
     * @param callback The handler to use to report the result.
     * @throws IllegalStateException
     *             If this method has previously been called.
     */
    void open(OpenCallback callback) throws IllegalStateException;

    /**
     * Context safe alternative to {@link #open(OpenCallback)}.
     *
     * @param <C>      The type of the context.
     * @param context  The context that will be passed to the handler.
     * @param callback The handler to use to report the result.
     * @throws IllegalStateException
     *             If this method has previously been called.
     */
    <C> void open(C context, OpenContextCallback<C> callback) throws IllegalStateException;
}
