package com.dortaria.diffusion.client.session;

import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;

import java.net.SocketAddress;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * The read-only attributes of a session.
 *
 */
public interface SessionAttributes {

    // CHECKSTYLE:OFF
    /**
     * The default connection timeout is 2 seconds.
     *
     * @see SessionFactory#connectionTimeout(int).
     */
    int DEFAULT_CONNECTION_TIMEOUT = 2000;

    /**
     * The default reconnection timeout is 60 seconds.
     *
     * @see SessionFactory#reconnectionTimeout(int).
     */
    int DEFAULT_RECONNECTION_TIMEOUT = 60000;

    /**
     * The default write timeout is 2 seconds.
     *
     * @see SessionFactory#writeTimeout(int).
     */
    int DEFAULT_WRITE_TIMEOUT = 2000;

    /**
     * The default maximum message size is 2^31-1 bytes.
     *
     * @see SessionFactory#maximumMessageSize(int)
     */
    int DEFAULT_MAXIMUM_MESSAGE_SIZE = 0x7fffffff;

    /**
     * The minimum maximum message size is 1024 bytes.
     *
     * @see SessionFactory#maximumMessageSize(int)
     */
    int MAXIMUM_MESSAGE_SIZE_MIN = 1024;

    /**
     * The default input buffer size.
     *
     * @see SessionFactory#inputBufferSize(int).
     */
    int DEFAULT_INPUT_BUFFER_SIZE = 131072;

    /**
     * The default output buffer size.
     *
     * @see SessionFactory#outputBufferSize(int)
     */
    int DEFAULT_OUTPUT_BUFFER_SIZE = 131072;

    /**
     * The default size, in the number of messages, of the recovery buffer for client sessions on the server.
     *
     * @see SessionFactory#recoveryBufferSize(int)
     */
    int DEFAULT_RECOVERY_BUFFER_SIZE = 128;

    /**
     * The default size, in the number of messages, of the per-session message queue.
     *
     * @see SessionFactory#maximumQueueSize(int)
     */
    int DEFAULT_MAXIMUM_QUEUE_SIZE = 1000;

    /**
     * The transports the client can use.
     *
     */
    enum Transport {

        /**
         * Indicates that the transport can use WebSockets.
         */
        WEBSOCKET,

        /**
         * Indicates that the transport can use HTTP Polling.
         */
        HTTP_POLLING
    }

    /**
     * The default path component for HTTP requests.
     *
     * @see SessionFactory#requestPath(String)
     */
    String DEFAULT_REQUEST_PATH = "/diffusion";

    // CHECKSTYLE:ON
    /**
     * Returns the URL this session is connected to.
     *
     * @return the URL this session is connect to.
     */
    String getServerURL();

    /**
     * The length of time (in milliseconds) that the session will wait for a
     * server to reply to a connect request before giving up.
     *
     * @return the timeout, in milliseconds
     */
    int getConnectionTimeout();

    /**
     * The length of time (in milliseconds) that the session will wait for a
     * buffer of data to be written to the server before giving up.
     *
     * @return the timeout, in milliseconds
     */
    int getWriteTimeout();

    /**
     * The length of time (in milliseconds) for which a session will attempt to reconnect to a server before closing.
     *
     * @return the timeout, in milliseconds
     */
    int getReconnectionTimeout();

    /**
     * The reconnection strategy that dictates how long the session waits
     * between attempts to reconnect to a dropped connection.
     *
     * @return the reconnection strategy
     */
    ReconnectionStrategy getReconnectionStrategy();

    /**
     * The size of the internal input buffer into which the client will read
     * data from the server.
     *
     * @return the size of the input buffer, in bytes
     */
    int getInputBufferSize();

    /**
     * The size of the internal output buffer into which any output is written
     * ready for sending to the server.
     *
     * @return the size of the output buffer, in bytes
     */
    int getOutputBufferSize();

    /**
     * Returns the local socket address to which the client will attempt to bind to.
     * @return local socket address - may be <code>null</code>
     */
    SocketAddress getLocalSocketAddress();

    /**
     * Returns SSL context used to create SSL engine instance.
     * @return SSLContext for this session - will be <code>null</code> if not
     *         configured.
     */
    SSLContext getSslContext();

    /**
     * Returns the maximum message size in bytes for any one message.
     *
     * @return the maximum message size in bytes
     */
    int getMaximumMessageSize();

    /**
     * Returns the HTTP proxy host name or IP address or null if it is not configured.
     *
     * @return the HTTP proxy host name or IP address or null
     */
    String getHttpProxyHost();

    /**
     * Returns the HTTP proxy port number.
     *
     * @return the HTTP proxy port number
     */
    int getHttpProxyPort();

    /**
     * Returns the HTTP proxy authentication or null if no proxy authentication is configured.
     *
     * @return the HTTP proxy authentication
     */
    HTTPProxyAuthentication getHttpProxyAuth();

    /**
     * The optional host name, or IP address, of the server to which the client is to connect.
     *
     * @return An override server name.
     */
    String getServerHost();

    /**
     * The optional port of the server to which the client is to connect.
     *
     * @return An override server port.
     */
    int getServerPort();

    /**
     * The transports that will be requested by the client (in priority order).
     *
     * @return The list of requested transports.
     */
    List<Transport> getRequestedTransports();

    /**
     * The secure transport flag.
     *
     * @return true if secure transport is requested
     */
    boolean isTransportSecure();

    /**
     * Returns path component for HTTP request.
     *
     * @return path component
     */
    String getRequestPath();

    /**
     * The size of the recovery buffer for client sessions on the server.
     *
     * @return The size of the recovery buffer, in number of messages.
     */
    int getRecoveryBufferSize();

    /**
     * The maximum size of the server-side session message queue.
     *
     * @return The maximum size of the server-side message queue, in number of messages.
     */
    int getMaximumQueueSize();
}
