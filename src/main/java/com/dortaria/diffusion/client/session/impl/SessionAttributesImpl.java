package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.Immutable;

/**
 * The client session attributes.
 *
 */
@Immutable
final class SessionAttributesImpl implements SessionAttributes {
	/**
	 * Holds the URL exactly as given to build(String), or the URI derived from host, port, first
	 * transport and path by build().
	 */
	private final String theServerURL;
	private final int theConnectionTimeout;
	private final int theWriteTimeout;
	private final int theInputBufferSize;
	private final int theOutputBufferSize;
	private final int theMaximumMessageSize;
	private final int reconnectionTimeout;
	private final ReconnectionStrategy reconnectionStrategy;
	private final SocketAddress theLocalSocketAddress;
	private final SSLContext theSSLContext;
	private final HTTPProxyAuthentication theProxyAuth;
	private final String theProxyHost;
	private final int theProxyPort;
	private final String serverHost;
	private final int serverPort;
	/**
	 * Unmodifiable copy, so changes to the caller's list or array do not reach these attributes.
	 */
	private final List<SessionAttributes.Transport> requestedTransports;
	private final boolean isTransportSecure;
	private final String requestPath;
	private final int recoveryBufferSize;
	private final int theMaximumQueueSize;

	/**
	 * Constructor.
	 *
	 * @param serverURL the server URL
	 * @param connectionTimeout the initial connect timeout
	 * @param writeTimeout the write inactivity timeout
	 * @param inputBufferSize the input buffer size
	 * @param outputBufferSize the output buffer size
	 * @param maximumMessageSize the maximum message size
	 * @param reconnectionTimeout the reconnection session timeout
	 * @param reconnectionStrategy the reconnection strategy
	 * @param localSocketAddress the local socket address
	 * @param sslContext the SSL context
	 * @param proxyAuth the proxy authenticator
	 * @param proxyHost the proxy host name
	 * @param proxyPort the proxy host port
	 * @param serverHost the server host
	 * @param serverPort the server port
	 * @param requestedTransports the requested transports
	 * @param isTransportSecure true if the transport is to be secure, false otherwise
	 * @param requestPath the request path
	 * @param recoveryBufferSize the size of the recovery buffer
	 * @param maximumQueueSize the maximum number of buffered messages
	 */
	SessionAttributesImpl(
			String serverURL,
			int connectionTimeout,
			int writeTimeout,
			int inputBufferSize,
			int outputBufferSize,
			int maximumMessageSize,
			int reconnectionTimeout,
			ReconnectionStrategy reconnectionStrategy,
			SocketAddress localSocketAddress,
			SSLContext sslContext,
			HTTPProxyAuthentication proxyAuth,
			String proxyHost,
			int proxyPort,
			String serverHost,
			int serverPort,
			List<Transport> requestedTransports,
			boolean isTransportSecure,
			String requestPath,
			int recoveryBufferSize,
			int maximumQueueSize) {
		theServerURL = serverURL;
		theConnectionTimeout = connectionTimeout;
		theWriteTimeout = writeTimeout;
		theInputBufferSize = inputBufferSize;
		theOutputBufferSize = outputBufferSize;
		theMaximumMessageSize = maximumMessageSize;
		this.reconnectionStrategy = reconnectionStrategy;
		this.reconnectionTimeout = reconnectionTimeout;
		theLocalSocketAddress = localSocketAddress;
		theSSLContext = sslContext;
		theProxyAuth = proxyAuth;
		theProxyHost = proxyHost;
		theProxyPort = proxyPort;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		// The copy is taken before wrapping, so the unmodifiable view cannot see changes to the
		// source list.
		this.requestedTransports =
				Collections.unmodifiableList(new ArrayList<>(requestedTransports));
		this.isTransportSecure = isTransportSecure;
		this.requestPath = requestPath;
		this.recoveryBufferSize = recoveryBufferSize;
		theMaximumQueueSize = maximumQueueSize;
	}

	@Override
	public String getServerURL() {
		return theServerURL;
	}

	@Override
	public int getConnectionTimeout() {
		return theConnectionTimeout;
	}

	@Override
	public int getInputBufferSize() {
		return theInputBufferSize;
	}

	@Override
	public int getOutputBufferSize() {
		return theOutputBufferSize;
	}

	@Override
	public int getWriteTimeout() {
		return theWriteTimeout;
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return theLocalSocketAddress;
	}

	@Override
	public SSLContext getSslContext() {
		// Never null when built by SessionAttributesBuilder, which substitutes the JVM default.
		return theSSLContext;
	}

	@Override
	public int getMaximumMessageSize() {
		return theMaximumMessageSize;
	}

	@Override
	public HTTPProxyAuthentication getHttpProxyAuth() {
		return theProxyAuth;
	}

	@Override
	public String getHttpProxyHost() {
		// Null and -1 from these getters mean no proxy was configured.
		return theProxyHost;
	}

	@Override
	public int getHttpProxyPort() {
		return theProxyPort;
	}

	@Override
	public int getReconnectionTimeout() {
		return reconnectionTimeout;
	}

	@Override
	public ReconnectionStrategy getReconnectionStrategy() {
		return reconnectionStrategy;
	}

	@Override
	public String getServerHost() {
		return serverHost;
	}

	@Override
	public int getServerPort() {
		// When built from explicit settings this is the resolved port, never -1.
		return serverPort;
	}

	@Override
	public List<Transport> getRequestedTransports() {
		return requestedTransports;
	}

	@Override
	public boolean isTransportSecure() {
		return isTransportSecure;
	}

	@Override
	public String getRequestPath() {
		return requestPath;
	}

	@Override
	public int getRecoveryBufferSize() {
		return recoveryBufferSize;
	}

	@Override
	public int getMaximumQueueSize() {
		return theMaximumQueueSize;
	}
}
