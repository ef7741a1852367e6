package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.comms.connection.ProxyConnector;
import com.dortaria.diffusion.configuration.LimitTimeouts;

import java.net.SocketAddress;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.NotThreadSafe;

/**
 * Provides all details required to connect to a server.
 * <P>
 * This class is not thread safe.
 *
 */
@NotThreadSafe
public final class ServerDetailsImpl implements ServerDetails {

    // Requested buffer sizes smaller than this are ignored
    public static final int MINIMUM_MESSAGE_SIZE = 8;
    /**
     * The transport protocol to use.
     */
    private final SessionAttributes.Transport transport;

    /**
     * True if this transport is secure.
     */
    private final boolean secure;
    /**
     * The host to connect to.
     */
    private final String host;
    /**
     * The port to connect to.
     */
    private final int port;
    /**
     * The path component of the URL.
     */
    private final String path;
    /**
     * Requested maximum size of the inbound buffer.
     */
    private int theInputBufferSize = -1;
    /**
     * The maximum size of an outbound buffer.
     */
    private int theOutputBufferSize = -1;
    /**
     * Optional HTTP proxy connector.
     */
    private ProxyConnector theProxyConnector = null;
    /**
     * Defaults to 2000 ms, and the setter replaces it with the LimitTimeouts result.
     */
    private long theWriteTimeout = SessionAttributes.DEFAULT_WRITE_TIMEOUT;
    /**
     * Optional SSL Context
     */
    private SSLContext theSSLContext;
    /**
     * An optional local interface to bind to.
     */
    private SocketAddress theLocalSocketAddress = null;

    /**
     * Defaults to 2000 ms, and the setter replaces it with the LimitTimeouts result.
     */
    private long theConnectionTimeout = SessionAttributes.DEFAULT_CONNECTION_TIMEOUT;


    /**
     * Construct a server details
     * @param host as String
     * @param port port number
     * @param transport should be {@link SessionAttributes.Transport#WEBSOCKET} for ws:// and wss://
     * and {@link SessionAttributes.Transport#HTTP_POLLING} for xhr:// and xhrs://
     * @param secure is it a secure (TLS) connection
     * @param path the path component of the URL
     */
    public ServerDetailsImpl(SessionAttributes.Transport transport, String host, int port, boolean secure, String path) {
        this.transport = transport;
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.path = path;
    }

    @Override
    public int getInputBufferSize() {
        // -1 marks "not set" and is reported as 128 KiB (131072 bytes).
        if (theInputBufferSize == -1) {
            return SessionAttributes.DEFAULT_INPUT_BUFFER_SIZE;
        } else {
            return theInputBufferSize;
        }
    }

    @Override
    public void setInputBufferSize(int inputBufferSize) {
        // A size from 0 to 7 is ignored and the previous value is kept, while a negative size
        // restores the 128 KiB default. For example, after setting 64, setting 4 still leaves 64.
        if (inputBufferSize < MINIMUM_MESSAGE_SIZE) {
            if (inputBufferSize < 0) {
                this.theInputBufferSize = -1;
            }
        } else {
            this.theInputBufferSize = inputBufferSize;
        }
    }

    @Override
    public int getOutputBufferSize() {
        // The output getter tests for any negative value, but the setter only ever stores -1 or a
        // size of 8 or more.
        if (theOutputBufferSize < 0) {
            return SessionAttributes.DEFAULT_OUTPUT_BUFFER_SIZE;
        }
        return theOutputBufferSize;
    }

    @Override
    public void setOutputBufferSize(int outputBufferSize) {
        if (outputBufferSize < MINIMUM_MESSAGE_SIZE) {
            if (outputBufferSize < 0) {
                this.theOutputBufferSize = -1;
            }
        } else {
            this.theOutputBufferSize = outputBufferSize;
        }
    }

    @Override
    public long getWriteTimeout() {
        return theWriteTimeout;
    }

    @Override
    public void setWriteTimeout(long timeout) {
        theWriteTimeout = LimitTimeouts.limitTimeout("write timeout", timeout);
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void setProxyConnector(ProxyConnector proxyConnector) {
        this.theProxyConnector = proxyConnector;
    }

    @Override
    public ProxyConnector getProxyConnector() {
        return theProxyConnector;
    }

    @Override
    public SSLContext getSSLContext() {
        return theSSLContext;
    }

    @Override
    public void setSSLContext(SSLContext sslContext) {
        this.theSSLContext = sslContext;
    }

    @Override
    public void setConnectionTimeout(long timeout) {
        this.theConnectionTimeout = LimitTimeouts.limitTimeout("connection timeout", timeout);
    }

    @Override
    public long getConnectionTimeout() {
        return theConnectionTimeout;
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return this.theLocalSocketAddress;
    }

    @Override
    public void setLocalSocketAddress(SocketAddress localSocketAddress) {
        this.theLocalSocketAddress = localSocketAddress;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public SessionAttributes.Transport getTransport() {
        return transport;
    }

    @Override
    public boolean isSecureConnection() {
        return secure;
    }

    @Override
    public String toString() {
        // This rebuilds the URI string and throws for any transport other than WEBSOCKET or
        // HTTP_POLLING.
        return ServerDetailsFactory.getURI(host, port, transport, secure, path);
    }
}
