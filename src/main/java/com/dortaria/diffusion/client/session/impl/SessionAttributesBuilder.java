package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.api.internal.connection.DiffusionURI;
import com.dortaria.diffusion.api.internal.connection.ServerDetailsFactory;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.configuration.LimitTimeouts;
import com.dortaria.diffusion.proxy.NullHTTPProxyAuthentication;

import java.net.SocketAddress;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.Immutable;

/**
 * Builder for {@link SessionAttributes}
 *
 */
@Immutable
final class SessionAttributesBuilder {
	/**
	 * The defaults
	 */
	public final static SessionAttributesBuilder DEFAULTS = new SessionAttributesBuilder(
			SessionAttributes.DEFAULT_CONNECTION_TIMEOUT,
			SessionAttributes.DEFAULT_WRITE_TIMEOUT,
			SessionAttributes.DEFAULT_INPUT_BUFFER_SIZE,
			SessionAttributes.DEFAULT_OUTPUT_BUFFER_SIZE,
			SessionAttributes.DEFAULT_MAXIMUM_MESSAGE_SIZE,
			SessionAttributes.DEFAULT_RECONNECTION_TIMEOUT,
			null,
			null,
			null,
			null,
			null,
			-1,
			null,
			-1,
			Collections.singletonList(SessionAttributes.Transport.WEBSOCKET),
			false,
			SessionAttributes.DEFAULT_REQUEST_PATH,
			SessionAttributes.DEFAULT_RECOVERY_BUFFER_SIZE,
			SessionAttributes.DEFAULT_MAXIMUM_QUEUE_SIZE);

	/**
	 * Each setter returns a new builder and leaves this one unchanged, so DEFAULTS and any other
	 * shared builder can be reused safely across threads.
	 */
	private final int theConnectionTimeout;
	private final int theWriteTimeout;
	private final int theInputBufferSize;
	private final int theOutputBufferSize;
	private final int theMaximumMessageSize;
	/**
	 * Unlike the other timeouts, this value is stored as given: no lower bound is checked and no
	 * limit is applied.
	 */
	private final int reconnectionTimeout;
	private final ReconnectionStrategy reconnectionStrategy;
	/**
	 * Null socket address, SSL context, proxy auth, proxy host and server host in DEFAULTS mean
	 * unset; build() fills in a missing SSL context and requires a server host only when no URL is
	 * given.
	 */
	private final SocketAddress theLocalSocketAddress;
	private final SSLContext theSSLContext;
	private final HTTPProxyAuthentication theProxyAuth;
	private final String theProxyHost;
	/**
	 * Proxy port -1 in DEFAULTS marks no proxy; httpProxy accepts only 0 to 65535.
	 */
	private final int theProxyPort;
	private final String serverHost;
	/**
	 * Server port -1 means unset; build() then picks 443 when secure and 80 otherwise.
	 */
	private final int serverPort;
	/**
	 * The list from requestedTransports is a view over the caller's array, so the impl constructor
	 * copies it before exposing it.
	 */
	private final List<SessionAttributes.Transport> requestedTransports;
	private final boolean isSecure;
	private final String requestPath;
	private final int recoveryBufferSize;
	private final int theMaximumQueueSize;

	/**
	 * Constructor.
	 *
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
	 * @param isSecure true if the transport is secure, false otherwise
	 * @param requestPath the request path
	 * @param recoveryBufferSize the recovery buffer size
	 * @param maximumQueueSize the maximum queue size
	 */
	private SessionAttributesBuilder(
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
			List<SessionAttributes.Transport> requestedTransports,
			boolean isSecure,
			String requestPath,
			int recoveryBufferSize,
			int maximumQueueSize) {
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
		this.requestedTransports = requestedTransports;
		this.isSecure = isSecure;
		this.requestPath = requestPath;
		this.recoveryBufferSize = recoveryBufferSize;
		theMaximumQueueSize = maximumQueueSize;
	}

	/**
	 * Configures the connect timeout.
	 *
	 * @param timeout the timeout
	 *
	 * @return a builder with the required configuration
	 *
	 * @throws IllegalArgumentException if there is a problem with the arguments
	 *
	 * @see Session
	 */
	public SessionAttributesBuilder connectionTimeout(int timeout)
			throws IllegalArgumentException {
		// Zero and negative values are rejected before limitTimeout caps the value, so the stored
		// timeout is at least 1.
		if(timeout < 1) {
			throw new IllegalArgumentException("Invalid timeout");
		}

		return new SessionAttributesBuilder(
				LimitTimeouts.limitTimeout("connection timeout", timeout),
				theWriteTimeout,
				theInputBufferSize,
				theOutputBufferSize,
				theMaximumMessageSize,
				reconnectionTimeout,
				reconnectionStrategy,
				theLocalSocketAddress,
				theSSLContext,
				theProxyAuth,
				theProxyHost,
				theProxyPort,
				serverHost,
				serverPort,
				requestedTransports,
				isSecure,
				requestPath,
				recoveryBufferSize,
				theMaximumQueueSize);
	}

	/**
	 * Configures the input buffer size.
	 *
	 * @param size the size of the input buffer in bytes
	 *
	 * @return a builder with the required configuration
	 *
	 * @throws IllegalArgumentException if there is a problem with the arguments
	 *
	 * @see Session
	 */
	public SessionAttributesBuilder inputBufferSize(int size)
			throws IllegalArgumentException {
		// Input, output and maximum message sizes share a floor of 1024 bytes; 1023 is rejected
		// and 1024 accepted.
		if(size < 1024) {
			throw new IllegalArgumentException("Invalid size");
		}

		return new SessionAttributesBuilder(
				theConnectionTimeout,
				theWriteTimeout,
				size,
				theOutputBufferSize,
				theMaximumMessageSize,
				reconnectionTimeout,
				reconnectionStrategy,
				theLocalSocketAddress,
				theSSLContext,
				theProxyAuth,
				theProxyHost,
				theProxyPort,
				serverHost,
				serverPort,
				requestedTransports,
				isSecure,
				requestPath,
				recoveryBufferSize,
				theMaximumQueueSize);
	}

	/**
	 * Configures the output buffer size.
	 *
	 * @param size the size of the output buffer in bytes
	 *
	 * @return a builder with the required configuration
	 *
	 * @throws IllegalArgumentException if there is a problem with the arguments
	 *
	 * @see Session
	 */
	public SessionAttributesBuilder outputBufferSize(int size)
			throws IllegalArgumentException {
		if(size < 1024) {
			throw new IllegalArgumentException("Invalid size");
		}

		return new SessionAttributesBuilder(
				theConnectionTimeout,
				theWriteTimeout,
				theInputBufferSize,
				size,
				theMaximumMessageSize,
				reconnectionTimeout,
				reconnectionStrategy,
				theLocalSocketAddress,
				theSSLContext,
				theProxyAuth,
				theProxyHost,
				theProxyPort,
				serverHost,
				serverPort,
				requestedTransports,
				isSecure,
				requestPath,
				recoveryBufferSize,
				theMaximumQueueSize);
	}

	/**
	 * Configures the local socket address.
	 *
	 * @param address the {@link SocketAddress} that the client session uses
	 *                when establishing a network connection to the server.
	 *
	 * @return a builder with the required configuration
	 *
	 * @see Session
	 */
	public SessionAttributesBuilder localSocketAddress(
			SocketAddress address) {
		return new SessionAttributesBuilder(
				theConnectionTimeout,
				theWriteTimeout,
				theInputBufferSize,
				theOutputBufferSize,
				theMaximumMessageSize,
				reconnectionTimeout,
				reconnectionStrategy,
				address,
				theSSLContext,
				theProxyAuth,
				theProxyHost,
				theProxyPort,
				serverHost,
				serverPort,
				requestedTransports,
				isSecure,
				requestPath,
				recoveryBufferSize,
				theMaximumQueueSize);
	}

	/**
	 * Configures the SSL context.
	 *
	 * @param context the {@link SSLContext} that the client session uses
	 *                when establishing a network connection to the server.
	 *
	 * @return a builder with the required configuration
	 *
	 * @see Session
	 */
	public SessionAttributesBuilder sslContext(
			SSLContext context) {
		// A null context is rejected here; leaving it unset is the only way to get the JVM
		// default.
		return new SessionAttributesBuilder(
				theConnectionTimeout,
				theWriteTimeout,
				theInputBufferSize,
				theOutputBufferSize,
				theMaximumMessageSize,
				reconnectionTimeout,
				reconnectionStrategy,
				theLocalSocketAddress,
				Objects.requireNonNull(context, "context is null"),
				theProxyAuth,
				theProxyHost,
				theProxyPort,
				serverHost,
				serverPort,
				requestedTransports,
				isSecure,
				requestPath,
				recoveryBufferSize,
				theMaximumQueueSize);
	}

	/**
	 * Configures the write timeout.
	 *
	 * @param timeout the timeout
	 *
	 * @return a builder with the required configuration
	 *
	 * @throws IllegalArgumentException if there is a problem with the arguments
	 *
	 * @see Session
	 */
	public SessionAttributesBuilder writeTimeout(int timeout)
			throws IllegalArgumentException {
		if(timeout < 1) {
			throw new IllegalArgumentException("Invalid timeout");
		}

		return new SessionAttributesBuilder(
				theConnectionTimeout,
				LimitTimeouts.limitTimeout("write timeout", timeout),
				theInputBufferSize,
				theOutputBufferSize,
				theMaximumMessageSize,
				reconnectionTimeout,
				reconnectionStrategy,
				theLocalSocketAddress,
				theSSLContext,
				theProxyAuth,
				theProxyHost,
				theProxyPort,
				serverHost,
				serverPort,
				requestedTransports,
				isSecure,
				requestPath,
				recoveryBufferSize,
				theMaximumQueueSize);
	}

	/**
	 * Configures the maximum message size.
	 *
	 * @param size the size of the maximum message in bytes
	 *
	 * @return a builder with the required configuration
	 *
	 * @throws IllegalArgumentException if there is a problem with the arguments
	 *
	 * @see Session
	 */
	public SessionAttributesBuilder maximumMessageSize(int size)
			throws IllegalArgumentException {
		if(size < SessionAttributes.MAXIMUM_MESSAGE_SIZE_MIN) {
			throw new IllegalArgumentException("Invalid size");
		}

		return new SessionAttributesBuilder(
				theConnectionTimeout,
				theWriteTimeout,
				theInputBufferSize,
				theOutputBufferSize,
				size,
				reconnectionTimeout,
				reconnectionStrategy,
				theLocalSocketAddress,
				theSSLContext,
				theProxyAuth,
				theProxyHost,
				theProxyPort,
				serverHost,
				serverPort,
				requestedTransports,
				isSecure,
				requestPath,
				recoveryBufferSize,
				theMaximumQueueSize);
	}

	/**
	 * Configures the reconnection strategy
	 *
	 * @param strategy the strategy
	 *
	 * @return a builder with the required configuration
	 */
	public SessionAttributesBuilder reconnectionStrategy(ReconnectionStrategy strategy) {
		return new SessionAttributesBuilder(
				theConnectionTimeout,
				theWriteTimeout,
				theInputBufferSize,
				theOutputBufferSize,
				theMaximumMessageSize,
				reconnectionTimeout,
				Objects.requireNonNull(strategy, "strategy is null"),
				theLocalSocketAddress,
				theSSLContext,
				theProxyAuth,
				theProxyHost,
				theProxyPort,
				serverHost,
				serverPort,
				requestedTransports,
				isSecure,
				requestPath,
				recoveryBufferSize,
				theMaximumQueueSize);
	}

	/**
	 * Configures the reconnection timeout.
	 *
	 * @param timeout the timeout
	 *
	 * @return a builder with the required configuration
	 *
	 * @throws IllegalArgumentException if there is a problem with the arguments
	 *
	 * @see Session
	 */
	public SessionAttributesBuilder reconnectionTimeout(int timeout)
			throws IllegalArgumentException {
		// No range check is applied, so negative and zero values reach the attributes unchanged.
		return new SessionAttributesBuilder(
				theConnectionTimeout,
				theWriteTimeout,
				theInputBufferSize,
				theOutputBufferSize,
				theMaximumMessageSize,
				timeout,
				reconnectionStrategy,
				theLocalSocketAddress,
				theSSLContext,
				theProxyAuth,
				theProxyHost,
				theProxyPort,
				serverHost,
				serverPort,
				requestedTransports,
				isSecure,
				requestPath,
				recoveryBufferSize,
				theMaximumQueueSize);
	}


	/**
	 * Configures the HTTP proxy host and port
	 *
	 * @param host the proxy host
	 * @param port the proxy host port
	 *
	 * @return a builder with the required configuration
	 *
	 * @throws IllegalArgumentException if there is a problem with the arguments
	 */
	public SessionAttributesBuilder httpProxy(String host, int port)
			throws IllegalArgumentException {
		// Without credentials, the shared NullHTTPProxyAuthentication instance stands in, so the
		// auth field is never null once a proxy is set.
		return httpProxy(host, port, NullHTTPProxyAuthentication.INSTANCE);
	}

	/**
	 * Configures HTTP proxy host, port and authentication
	 *
	 * @param host the proxy host
	 * @param port the proxy host port
	 * @param auth the proxy authentication
	 *
	 * @return a builder with the required configuration
	 *
	 * @throws IllegalArgumentException if there is a problem with the arguments
	 */
	public SessionAttributesBuilder httpProxy(String host, int port,
			HTTPProxyAuthentication auth)
			throws IllegalArgumentException {
		// Port 0 passes this check; only values outside 0 to 65535 fail.
		if(port < 0 || port > 65535) {
			throw new IllegalArgumentException("Invalid proxy port : " + port);
		}

		// The auth argument is stored without a null check, unlike the host.
		return new SessionAttributesBuilder(
				theConnectionTimeout,
				theWriteTimeout,
				theInputBufferSize,
				theOutputBufferSize,
				theMaximumMessageSize,
				reconnectionTimeout,
				reconnectionStrategy,
				theLocalSocketAddress,
				theSSLContext,
				auth,
				Objects.requireNonNull(host),
				port,
				serverHost,
				serverPort,
				requestedTransports,
				isSecure,
				requestPath,
				recoveryBufferSize,
				theMaximumQueueSize);
	}

	/**
	 * @param host the server host
	 *
	 * @return a builder with the required configuration
	 */
	public SessionAttributesBuilder serverHost(
			String host) {
		return new SessionAttributesBuilder(
				theConnectionTimeout,
				theWriteTimeout,
				theInputBufferSize,
				theOutputBufferSize,
				theMaximumMessageSize,
				reconnectionTimeout,
				reconnectionStrategy,
				theLocalSocketAddress,
				theSSLContext,
				theProxyAuth,
				theProxyHost,
				theProxyPort,
				Objects.requireNonNull(host, "host is null"),
				serverPort,
				requestedTransports,
				isSecure,
				requestPath,
				recoveryBufferSize,
				theMaximumQueueSize);
	}

	/**
	 * @param port the server port
	 *
	 * @return a builder with the required configuration
	 *
	 * @throws IllegalArgumentException if there is a problem with the arguments
	 */
	public SessionAttributesBuilder serverPort(
			int port) {
		if(port < 0 || port > 65535) {
			throw new IllegalArgumentException("Invalid server port : " + port);
		}

		return new SessionAttributesBuilder(
				theConnectionTimeout,
				theWriteTimeout,
				theInputBufferSize,
				theOutputBufferSize,
				theMaximumMessageSize,
				reconnectionTimeout,
				reconnectionStrategy,
				theLocalSocketAddress,
				theSSLContext,
				theProxyAuth,
				theProxyHost,
				theProxyPort,
				serverHost,
				port,
				requestedTransports,
				isSecure,
				requestPath,
				recoveryBufferSize,
				theMaximumQueueSize);
	}

	/**
	 * @param transports the requested transports
	 *
	 * @return a builder with the required configuration
	 */
	public SessionAttributesBuilder requestedTransports(
			SessionAttributes.Transport... transports) {
		Objects.requireNonNull(transports, "transports is null");
		// An empty array is rejected so that getDisplayURI can always read element 0.
		if(transports.length <= 0) {
			throw new IllegalArgumentException("No transports requested");
		}

		List<SessionAttributes.Transport> transportList = Arrays.asList(transports);
		// Arrays.asList keeps nulls, so they are searched for explicitly and reported as
		// NullPointerException.
		if(transportList.contains(null)) {
			throw new NullPointerException("The requested transports include null");
		}

		return new SessionAttributesBuilder(
				theConnectionTimeout,
				theWriteTimeout,
				theInputBufferSize,
				theOutputBufferSize,
				theMaximumMessageSize,
				reconnectionTimeout,
				reconnectionStrategy,
				theLocalSocketAddress,
				theSSLContext,
				theProxyAuth,
				theProxyHost,
				theProxyPort,
				serverHost,
				serverPort,
				transportList,
				isSecure,
				requestPath,
				recoveryBufferSize,
				theMaximumQueueSize);
	}

	/**
	 * @param secure true if the transport should be secure, false otherwise
	 *
	 * @return a builder with the required configuration
	 */
	public SessionAttributesBuilder secureTransport(
			boolean secure) {
		return new SessionAttributesBuilder(
				theConnectionTimeout,
				theWriteTimeout,
				theInputBufferSize,
				theOutputBufferSize,
				theMaximumMessageSize,
				reconnectionTimeout,
				reconnectionStrategy,
				theLocalSocketAddress,
				theSSLContext,
				theProxyAuth,
				theProxyHost,
				theProxyPort,
				serverHost,
				serverPort,
				requestedTransports,
				secure,
				requestPath,
				recoveryBufferSize,
				theMaximumQueueSize);
	}

	/**
	 * @param path the request path
	 *
	 * @return a builder with the required configuration
	 */
	public SessionAttributesBuilder requestPath(
			String path) {
		// Both checks must pass: "/diffusion" and "/a/diffusion" are accepted, "diffusion" and
		// "/diffusion/" are not.
		Objects.requireNonNull(path, "path is null");

		if(!path.startsWith("/")) {
			throw new IllegalArgumentException("The request path must begin with '/'");
		}

		if(!path.endsWith("/diffusion")) {
			throw new IllegalArgumentException("The request path must end with '/diffusion'");
		}

		return new SessionAttributesBuilder(
				theConnectionTimeout,
				theWriteTimeout,
				theInputBufferSize,
				theOutputBufferSize,
				theMaximumMessageSize,
				reconnectionTimeout,
				reconnectionStrategy,
				theLocalSocketAddress,
				theSSLContext,
				theProxyAuth,
				theProxyHost,
				theProxyPort,
				serverHost,
				serverPort,
				requestedTransports,
				isSecure,
				path,
				recoveryBufferSize,
				theMaximumQueueSize);
	}

	/**
	 * @param size the recovery buffer size
	 *
	 * @return a builder with the required configuration
	 */
	public SessionAttributesBuilder recoveryBufferSize(
			int size) {
		// Zero is allowed here, while the maximum queue size must be at least 1.
		if(size < 0) {
			throw new IllegalArgumentException("The recovery buffer size cannot be negative [" + size + "]");
		}

		return new SessionAttributesBuilder(
				theConnectionTimeout,
				theWriteTimeout,
				theInputBufferSize,
				theOutputBufferSize,
				theMaximumMessageSize,
				reconnectionTimeout,
				reconnectionStrategy,
				theLocalSocketAddress,
				theSSLContext,
				theProxyAuth,
				theProxyHost,
				theProxyPort,
				serverHost,
				serverPort,
				requestedTransports,
				isSecure,
				requestPath,
				size,
				theMaximumQueueSize);
	}

	/**
	 * @param size the maximum queue size
	 *
	 * @return a builder with the required configuration
	 */
	public SessionAttributesBuilder maximumQueueSize(
			int size) {
		if(size < 1) {
			throw new IllegalArgumentException("The maximum queue size must be positive [" + size + "]");
		}

		return new SessionAttributesBuilder(
				theConnectionTimeout,
				theWriteTimeout,
				theInputBufferSize,
				theOutputBufferSize,
				theMaximumMessageSize,
				reconnectionTimeout,
				reconnectionStrategy,
				theLocalSocketAddress,
				theSSLContext,
				theProxyAuth,
				theProxyHost,
				theProxyPort,
				serverHost,
				serverPort,
				requestedTransports,
				isSecure,
				requestPath,
				recoveryBufferSize,
				size);
	}

	/**
	 * Constructs the resulting {@link SessionAttributes} object. This will
	 * attempt to parse the server URL to configure the necessary server host,
	 * port and other parameters.
	 *
	 * @param serverURL the server URL
	 *
	 * @return new instance of {@link SessionAttributes}
	 *
	 * @throws IllegalArgumentException if there is a problem with the arguments
	 * @throws IllegalStateException if there is a problem setting default
	 * SSL context
	 */
	public SessionAttributes build(String serverURL) throws IllegalArgumentException, IllegalStateException {
		// The default SSL context is resolved before the URL is parsed, so it is fetched even when
		// the URL is not secure.
		SSLContext sslContext = getSslContext();

		// The URL supplies host, port, path, security and a single transport; the values set on
		// this builder for those are ignored.
		DiffusionURI uri = DiffusionURI.parse(serverURL);
		SessionAttributes.Transport transport = uri.getTransport();

		// The null check on serverURL runs only after parsing, so parse sees a null URL first.
		return new SessionAttributesImpl(
				Objects.requireNonNull(serverURL, "serverURL is null"),
				theConnectionTimeout,
				theWriteTimeout,
				theInputBufferSize,
				theOutputBufferSize,
				theMaximumMessageSize,
				reconnectionTimeout,
				reconnectionStrategy,
				theLocalSocketAddress,
				sslContext,
				theProxyAuth,
				theProxyHost,
				theProxyPort,
				uri.getHost(),
				uri.getPort(),
				Collections.singletonList(transport),
				uri.isSecure(),
				uri.getPath(),
				recoveryBufferSize,
				theMaximumQueueSize);
	}

	/**
	 * Constructs the resulting {@link SessionAttributes} object. This will
	 * expect that the server host, port and other parameters have been configured
	 * explicitly.
	 *
	 * @return new instance of {@link SessionAttributes}
	 *
	 * @throws IllegalStateException if server host has not been configured
	 * or if there is a problem setting default SSL context
	 */
	public SessionAttributes build() {
		// Without a URL the host must be set explicitly; the port, transports, security flag and
		// path fall back to their defaults.
		if(serverHost == null) {
			throw new IllegalStateException("The server host must be configured or a URI provided");
		}

		// The display URI and the stored server port both use the resolved port, so -1 is never
		// passed on.
		int targetServerPort = getTargetServerPort();
		SSLContext sslContext = getSslContext();

		return new SessionAttributesImpl(
				getDisplayURI(targetServerPort, requestPath),
				theConnectionTimeout,
				theWriteTimeout,
				theInputBufferSize,
				theOutputBufferSize,
				theMaximumMessageSize,
				reconnectionTimeout,
				reconnectionStrategy,
				theLocalSocketAddress,
				sslContext,
				theProxyAuth,
				theProxyHost,
				theProxyPort,
				serverHost,
				targetServerPort,
				requestedTransports,
				isSecure,
				requestPath,
				recoveryBufferSize,
				theMaximumQueueSize);
	}

	/**
	 * Returns the configured context, or else the JVM default; failure to obtain the default
	 * becomes IllegalStateException.
	 */
	private SSLContext getSslContext() {
		SSLContext sslContext;
		if(theSSLContext == null) {
			try {
				sslContext = SSLContext.getDefault();
			} catch(NoSuchAlgorithmException ex) {
				throw new IllegalStateException("Unable to get default SSL context", ex);
			}
		} else {
			sslContext = theSSLContext;
		}
		return sslContext;
	}

	private int getTargetServerPort() {
		// Example: with serverPort -1 and isSecure true this yields 443; with serverPort 8080 it
		// yields 8080 whatever isSecure is.
		return serverPort == -1
				?
						isSecure ? 443 : 80
						:
							serverPort;
	}

	private String getDisplayURI(int targetServerPort, String path) {
		// The URI shown for the session is built from the first requested transport
		SessionAttributes.Transport firstTransport = requestedTransports.get(0);
		return ServerDetailsFactory.getURI(serverHost, targetServerPort, firstTransport, isSecure, path);
	}
}
