package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.comms.connection.ProxyConnector;

import java.net.SocketAddress;

import javax.net.ssl.SSLContext;

/**
 * Provides all details required to connect to a server.
 *
 */
public interface ServerDetails {

    /**
     * Sets the requested size of the output buffer in bytes. If set to a value less than zero the default buffer size
     * of 128KiB is used.
     *
     * @param outputBufferSize
     *            Output buffer size in bytes.
     */
    void setOutputBufferSize(int outputBufferSize);

    /**
     * Returns the size of the output buffer in bytes.
     *
     * @return Output buffer size in bytes.
     */
    int getOutputBufferSize();

    /**
     * Sets the requested size of the input buffer in bytes. If set to a value less than zero the default buffer size
     * of 128KiB is used.
     *
     * @param inputBufferSize
     *            Input buffer size in bytes.
     */
    void setInputBufferSize(int inputBufferSize);

    /**
     * Returns the size of the input buffer in bytes.
     *
     * @return Input buffer size in bytes.
     */
    int getInputBufferSize();

    /**
     * Set the connection timeout.
     *
     * @param timeout
     *            the timeout in ms
     */
    void setConnectionTimeout(long timeout);

    /**
     * Returns the connection timeout.
     *
     * @return the timeout in ms
     */
    long getConnectionTimeout();

    /**
     * Sets the maximum time which will be taken to perform write operations before the connection disconnects.
     *
     * @param timeoutMillis The timeout in ms.
     */
    void setWriteTimeout(long timeoutMillis);

    /**
     * Returns the maximum time to block on writing. If a write blocks for this time the connection will terminate.
     *
     * @return The timeout in milliseconds.
     */
    long getWriteTimeout();

    /**
     * Returns the hostname of the server to which the client connection should be made. Plain string, can be an IPv4
     * address, a DNS name or an IPv6 address.
     *
     * @return hostname
     */
    String getHost();

    /**
     * Returns the port number the server is listening on.
     *
     * @return The port
     */
    int getPort();

    /**
     * Set the proxy connector. Set to {@code null} for a direct connection.
     *
     * @param proxyConnector the proxy connector
     */
    void setProxyConnector(ProxyConnector proxyConnector);

    /**
     * Returns the proxy connector.
     *
     * @return the proxy connector
     */
    ProxyConnector getProxyConnector();

    /**
     * Returns null until setSSLContext is called.
     */
    SSLContext getSSLContext();

    void setSSLContext(SSLContext sslContext);

    /**
     * Set once at construction from the URL scheme or the session attributes, and never changed
     * afterwards.
     */
    boolean isSecureConnection();

    /**
     * Get the local address the connector should connect as.
     *
     * @return the local address or {@code null} for any local address, and any port.
     */
    SocketAddress getLocalSocketAddress();

    /**
     * Set the local address the connector should connect as.
     *
     * @param localSocketAddress The address and port. {@code null} for any local address, and any port.
     */
    void setLocalSocketAddress(SocketAddress localSocketAddress);

    /**
     * @return The path portion of the URL.
     */
    String getPath();

    /**
     * Only WEBSOCKET and HTTP_POLLING can be turned back into a URI; any other transport makes
     * toString throw.
     */
    SessionAttributes.Transport getTransport();
}
