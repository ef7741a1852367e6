/*
 * Builds client sessions from a set of connection settings that never change once a factory
 * exists. Each configuration method returns a new factory that copies every setting except the one
 * it changes, so a factory can be shared and branched without affecting other factories. To open a
 * session, the attributes builder is turned into SessionAttributes, with or without a URL. Those
 * attributes, together with the principal, credentials, properties, protocol, connection type and
 * server UUID, go to the session container factory. Its callback wraps the internal session in a
 * SessionImpl, registers it, installs the error handler and adds any listener. Synchronous opens
 * run on the caller's thread, while the async and callback forms run the same openSession path on
 * the shared background thread pool.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.SessionSecurityException;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.connection.activity.monitor.ConnectionActivityMonitorFactory;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitor;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitorImpl;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.injectors.ProviderAdapter;

import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Client implementation of {@link SessionFactory}.
 *
 */
@Immutable
public final class SessionFactoryImpl implements SessionFactory {

    /**
     * Read once, when the class loads, with Boolean.getBoolean, so only a system property equal to
     * "true" (case ignored) switches SessionActivityMonitorProvider over to the no-op monitor.
     */
    private static final boolean DISABLE_ACTIVITY_MONITOR =
            Boolean.getBoolean("diffusion.activity.monitor.disable");

    /**
     * Stateless and shared by every factory. The plain OpenCallback overloads pass the
     * OpenCallback itself as the context, and this adapter forwards each event to it, so both
     * callback styles use a single implementation.
     */
    private static final OpenContextCallback<OpenCallback> CONTEXT_CALLBACK_ADAPTER =
            new OpenContextCallbackAdapter();

    private static final Logger LOG = I18nLogger.getLogger(SessionFactoryImpl.class);

    /**
     * Shared dependencies and factories.
     */
    private final Context theContext;

    /**
     * The principal for the client session.
     */
    private final String thePrincipal;

    /**
     * The credentials for the client session.
     */
    private final Credentials theCredentials;

    /**
     * Custom properties for the session.
     */
    private final Map<String, String> theProperties;

    /**
     * The session attributes.
     */
    private final SessionAttributesBuilder theAttributesBuilder;

    /**
     * The session listener.
     */
    private final Session.Listener theListener;

    /**
     * The session state error listener.
     */
    private final Session.ErrorHandler theErrorHandler;

    /**
     * The requested protocol.
     */
    private final ProtocolVersion requestedProtocol;

    /**
     * The requested connection type.
     */
    private final InternalConnectionType connectionType;

    /**
     * The serverUUID.
     */
    private final String theServerUUID;

    /**
     * Constructor.
     *
     * @param globalDependencies the global dependencies
     * @param sessionContainerFactory the factory to create SessionContainer
     * instances
     * @param credentialsFactory the credentials factory
     */
    public SessionFactoryImpl(
        MutablePicoContainer globalDependencies,
        SessionContainerFactory sessionContainerFactory,
        Credentials.Factory credentialsFactory) {
        // Starting settings are as follows: an empty principal, the factory's no-credentials
        // value, an empty property map and the default attributes. There is no listener or error
        // handler; openSession substitutes Session.ErrorHandler.Default when none is set. The
        // protocol is the current version, the connection type is the WebSocket Java client and
        // there is no server UUID.
        this(
            new Context(
                globalDependencies,
                credentialsFactory,
                sessionContainerFactory),
            "",
            credentialsFactory.noCredentials(),
            Collections.emptyMap(),
            SessionAttributesBuilder.DEFAULTS,
            null,
            null,
            ProtocolVersion.CURRENT_VERSION,
            InternalConnectionType.WEBSOCKET_JAVA_CLIENT,
            null);
    }

    /**
     * Stores its arguments exactly as given, without checks or copies. The public setters do the
     * null checks, and property and properties build a fresh map before calling here, so a stored
     * map is never changed afterwards.
     */
    private SessionFactoryImpl(
        Context context,
        String principal,
        Credentials credentials,
        Map<String, String> properties,
        SessionAttributesBuilder attributesBuilder,
        Session.Listener listener,
        Session.ErrorHandler errorHandler,
        ProtocolVersion requestedProtocol,
        InternalConnectionType connectionType,
        String serverUUID) {

        theContext = context;
        thePrincipal = principal;
        theCredentials = credentials;
        theProperties = properties;
        theAttributesBuilder = attributesBuilder;
        theListener = listener;
        theErrorHandler = errorHandler;
        this.requestedProtocol = requestedProtocol;
        this.connectionType = connectionType;
        theServerUUID = serverUUID;
    }

    /**
     * Looked up in the global container on every call rather than kept in a field, so each open
     * uses whatever CommonThreadPools component that container supplies at the time.
     */
    private ScheduledExecutorService backgroundThreadPool() {
        return theContext.globalDependencies
            .getComponent(CommonThreadPools.class)
            .getBackgroundThreadPool();
    }

    @Override
    public CompletableFuture<Session> openAsync() {
        // supplyAsync runs the blocking open() on the background pool. Any exception it throws
        // completes the returned future exceptionally instead of reaching the caller.
        return CompletableFuture.supplyAsync(this::open, backgroundThreadPool())
                .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<Session> openAsync(String url) {

        // Checked on the caller's thread, so a null URL fails at once rather than surfacing later
        // as an exceptional future.
        Objects.requireNonNull(url, "url is null");

        return CompletableFuture.supplyAsync(() -> this.open(url), backgroundThreadPool())
                .thenApply(Functions.identity());
    }

    @Override
    public <C> void open(
        final String url,
        final C context,
        final OpenContextCallback<C> callback)
            throws IllegalArgumentException, IllegalStateException {

        // The attributes are built from the URL before the callback check and before anything is
        // submitted, so any exception from build(url) is thrown to the caller and never reaches
        // the callback.
        final SessionAttributes attributes = theAttributesBuilder.build(url);

        Objects.requireNonNull(callback, "callback is null");

        // The Future returned by submit is not kept. The callback is the only way the outcome is
        // reported.
        backgroundThreadPool().submit(new Runnable() {

            @Override
            public void run() {

                try {
                    // openSession blocks this pool thread until the session container factory
                    // returns a session, which is then passed to onOpened together with the
                    // caller's context object.
                    callback.onOpened(context, openSession(attributes));
                }
                catch (SessionSecurityException ex) {

                    // Security failures are handled first and reported as ACCESS_DENIED. Only
                    // these two exception types lead to an onError call.
                    LOG.debug("Session Security Exception", ex);
                    callback.onError(context, ErrorReason.ACCESS_DENIED);
                }
                catch (SessionException ex) {

                    // Any other SessionException is reported as COMMUNICATION_FAILURE.
                    LOG.debug("Session Exception", ex);
                    callback.onError(context, ErrorReason.COMMUNICATION_FAILURE);
                }
            }
        });
    }

    @Override
    public Session open()
        throws
            IllegalStateException,
            SessionEstablishmentException,
            SessionSecurityException {

        // No URL is given, so the target comes only from builder settings such as serverHost,
        // serverPort and transports. The call blocks the caller until the session is started.
        SessionAttributes attributes = theAttributesBuilder.build();

        return openSession(attributes);
    }

    @Override
    public void open(OpenCallback callback)
        throws
            IllegalArgumentException,
            IllegalStateException {

        // The callback is null-checked here so the message names it, and it then becomes the
        // context object for the shared adapter.
        open(
            Objects.requireNonNull(callback, "callback is null"),
            CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void open(
        final C context,
        final OpenContextCallback<C> callback)
        throws IllegalStateException {

        // In this overload the callback is checked before the attributes are built, which is the
        // reverse of the URL overload.
        Objects.requireNonNull(callback, "callback is null");

        final SessionAttributes attributes = theAttributesBuilder.build();

        // Same background flow and error mapping as the URL overload; the only difference is that
        // these attributes have no URL.
        backgroundThreadPool().submit(new Runnable() {

            @Override
            public void run() {

                try {
                    callback.onOpened(context, openSession(attributes));
                }
                catch (SessionSecurityException ex) {

                    LOG.debug("Session Security Exception", ex);
                    callback.onError(context, ErrorReason.ACCESS_DENIED);
                }
                catch (SessionException ex) {

                    LOG.debug("Session Exception", ex);
                    callback.onError(context, ErrorReason.COMMUNICATION_FAILURE);
                }
            }
        });
    }

    @Override
    public void open(String url, OpenCallback callback)
        throws
            IllegalArgumentException,
            IllegalStateException {

        // Uses the same adapter technique as open(OpenCallback), but goes through the URL
        // overload, so the URL is parsed on the caller's thread.
        open(
            url,
            Objects.requireNonNull(callback, "callback is null"),
            CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public Session open(String url) {

        // Parses the URL and opens the session on the calling thread, blocking until the session
        // container factory returns.
        SessionAttributes attributes = theAttributesBuilder.build(url);

        return openSession(attributes);
    }

    private Session openSession(SessionAttributes attributes) {

        // The lambda is the hook that turns the internal session and its session-scoped container
        // into the public Session. Its return value is what startSession hands back.
        return theContext.sessionContainerFactory.startSession(
            attributes,
            thePrincipal,
            theCredentials,
            theProperties,
            requestedProtocol,
            connectionType,
            theServerUUID,
            (internalSession, sessionDependencies) -> {

                // The public session wraps both the session-scoped container, which it uses for
                // features, attributes and locks, and the internal session, which it uses for
                // state and listeners.
                Session session =
                    new SessionImpl(sessionDependencies, internalSession);

                //
                // Register the session
                //
                sessionDependencies.addComponent(session);
                // A configured handler is used if there is one; otherwise
                // Session.ErrorHandler.Default is used. Either way the handler is wrapped together
                // with the public session, so every internal session ends up with an error
                // handler.
                internalSession.setErrorHandler(
                    new ErrorHandlerAdapter(
                        session,
                        theErrorHandler != null ? theErrorHandler :
                            new Session.ErrorHandler.Default()));

                // A listener is optional. When one is set, addListener wraps it in a
                // SessionListenerAdapter so that it receives the public session.
                if (theListener != null) {
                    session.addListener(theListener);
                }

                return session;
            });
    }

    @Override
    public SessionFactory principal(String principal) {

        // All the copy-style setters follow this pattern: a new factory built from the same
        // Context and every current field, with one value replaced, while this factory stays
        // unchanged.
        return
            new SessionFactoryImpl(
                theContext,
                Objects.requireNonNull(principal, "principal is null"),
                theCredentials,
                theProperties,
                theAttributesBuilder,
                theListener,
                theErrorHandler,
                requestedProtocol,
                connectionType,
                theServerUUID);
    }

    @Override
    public SessionFactory credentials(Credentials credentials) {

        // A non-null Credentials replaces the current one. noCredentials, password and
        // customCredentials all come through here.
        return
            new SessionFactoryImpl(
                theContext,
                thePrincipal,
                Objects.requireNonNull(credentials, "credentials is null"),
                theProperties,
                theAttributesBuilder,
                theListener,
                theErrorHandler,
                requestedProtocol,
                connectionType,
                theServerUUID);
    }

    @Override
    public SessionFactory noCredentials() {

        // Takes the no-credentials value from the shared credentials factory, which is the same
        // value the public constructor starts with.
        return credentials(
            theContext.credentialsFactory.noCredentials());
    }

    @Override
    public SessionFactory password(String password) {

        // The password is null-checked before it is passed to the credentials factory, so the
        // error names the argument.
        return credentials(
            theContext.credentialsFactory.password(
                Objects.requireNonNull(password, "password is null")));
    }

    @Override
    public SessionFactory customCredentials(byte[] bytes) {

        // The bytes are handed to the credentials factory as given, after a null check.
        return credentials(
            theContext.credentialsFactory.custom(
                Objects.requireNonNull(bytes, "bytes is null")));
    }

    @Override
    public SessionFactory connectionTimeout(int timeout)
        throws IllegalArgumentException {

        // Range checks are left to the attributes builder. Whatever builder it returns is placed
        // in a new factory, and this factory keeps its own builder reference.
        return
            withAttributes(
                theAttributesBuilder.connectionTimeout(timeout));
    }

    @Override
    public SessionFactory noReconnection() {

        // Turning reconnection off is just a reconnection timeout of 0.
        return
            withAttributes(
                theAttributesBuilder.reconnectionTimeout(0));
    }

    @Override
    public SessionFactory reconnectionTimeout(int timeout)
        throws IllegalArgumentException {

        // Like noReconnection, this sets only the timeout held by the builder; the reconnection
        // strategy is set separately.
        return
            withAttributes(
                theAttributesBuilder.reconnectionTimeout(timeout));
    }

    @Override
    public SessionFactory reconnectionStrategy(ReconnectionStrategy strategy)
        throws IllegalArgumentException {

        return
            withAttributes(
                theAttributesBuilder.reconnectionStrategy(strategy));
    }

    @Override
    public SessionFactory inputBufferSize(int size)
        throws IllegalArgumentException {

        return
            withAttributes(
                theAttributesBuilder.inputBufferSize(size));
    }

    @Override
    public SessionFactory outputBufferSize(int size)
        throws IllegalArgumentException {

        return
            withAttributes(
                theAttributesBuilder.outputBufferSize(size));
    }

    @Override
    public SessionFactory localSocketAddress(SocketAddress address) {

        // Together with the methods around it, this only routes an attribute change through
        // withAttributes and leaves the other factory settings untouched.
        return
            withAttributes(
                theAttributesBuilder.localSocketAddress(address));
    }

    @Override
    public SessionFactory sslContext(SSLContext sslContext)
        throws IllegalArgumentException {

        return
            withAttributes(
                theAttributesBuilder.sslContext(sslContext));
    }

    @Override
    public SessionFactory writeTimeout(int timeout)
        throws IllegalArgumentException {

        return
            withAttributes(
                theAttributesBuilder.writeTimeout(timeout));
    }

    @Override
    public SessionFactory maximumMessageSize(int size)
        throws IllegalArgumentException {

        return
            withAttributes(
                theAttributesBuilder.maximumMessageSize(size));
    }

    @Override
    public SessionFactory httpProxy(String host, int port)
        throws IllegalArgumentException {

        // The two-argument form goes to the builder's own two-argument httpProxy, without the
        // authentication argument.
        return
            withAttributes(
                theAttributesBuilder.httpProxy(host, port));
    }

    @Override
    public SessionFactory httpProxy(
        String host,
        int port,
        HTTPProxyAuthentication proxyAuthentication)
        throws IllegalArgumentException {

        return
            withAttributes(
                theAttributesBuilder.httpProxy(
                    host,
                    port,
                    proxyAuthentication));
    }

    @Override
    public SessionFactory serverHost(String host) {

        return
            withAttributes(
                theAttributesBuilder.serverHost(host));
    }

    @Override
    public SessionFactory serverPort(int port) {

        return
            withAttributes(
                theAttributesBuilder.serverPort(port));
    }

    @Override
    public SessionFactory transports(
        SessionAttributes.Transport... transports) {

        // The varargs array is passed straight to the builder's requestedTransports.
        return
            withAttributes(
                theAttributesBuilder.requestedTransports(transports));
    }

    @Override
    public SessionFactory secureTransport(boolean secureTransport) {

        return
            withAttributes(
                theAttributesBuilder.secureTransport(secureTransport));
    }

    @Override
    public SessionFactory requestPath(String requestPath) {

        return
            withAttributes(
                theAttributesBuilder.requestPath(requestPath));
    }

    @Override
    public SessionFactory listener(Session.Listener listener) {

        // A null listener is accepted; openSession then adds no listener.
        return
            new SessionFactoryImpl(
                theContext,
                thePrincipal,
                theCredentials,
                theProperties,
                theAttributesBuilder,
                listener,
                theErrorHandler,
                requestedProtocol,
                connectionType,
                theServerUUID);
    }

    @Override
    public SessionFactory errorHandler(Session.ErrorHandler errorHandler) {

        // A null handler is accepted; openSession then installs Session.ErrorHandler.Default.
        return
            new SessionFactoryImpl(
                theContext,
                thePrincipal,
                theCredentials,
                theProperties,
                theAttributesBuilder,
                theListener,
                errorHandler,
                requestedProtocol,
                connectionType,
                theServerUUID);
    }

    @Override
    public SessionFactory recoveryBufferSize(int size) {

        return
            withAttributes(
                theAttributesBuilder.recoveryBufferSize(size));
    }

    @Override
    public SessionFactory maximumQueueSize(int size)
        throws IllegalArgumentException {

        return
            withAttributes(
                theAttributesBuilder.maximumQueueSize(size));
    }

    @Override
    public SessionFactory property(String key, String value) {

        // Copy-on-write: the existing map is copied before the put. For example, with {a=1},
        // calling property("a","2") gives a new factory holding {a=2}, while this factory still
        // holds {a=1}.
        Map<String, String> propertyMap = new HashMap<>(theProperties);
        propertyMap.put(
            Objects.requireNonNull(key, "key is null"),
            Objects.requireNonNull(value, "value is null"));

        return
            new SessionFactoryImpl(
                theContext,
                thePrincipal,
                theCredentials,
                propertyMap,
                theAttributesBuilder,
                theListener,
                theErrorHandler,
                requestedProtocol,
                connectionType,
                theServerUUID);
    }

    @Override
    public SessionFactory properties(Map<String, String> properties) {

        Map<String, String> propertyMap = new HashMap<>(theProperties);
        // Entries in the argument overwrite existing keys of the same name in the copy, and keys
        // that are not in the argument are kept.
        propertyMap.putAll(
            Objects.requireNonNull(properties, "properties is null"));

        return
            new SessionFactoryImpl(
                theContext,
                thePrincipal,
                theCredentials,
                propertyMap,
                theAttributesBuilder,
                theListener,
                theErrorHandler,
                requestedProtocol,
                connectionType,
                theServerUUID);
    }


    SessionFactoryImpl requestedProtocol(ProtocolVersion protocol) {
        // Package-private; it changes only the protocol requested when a session starts and copies
        // every other setting.
        return
            new SessionFactoryImpl(
                theContext,
                thePrincipal,
                theCredentials,
                theProperties,
                theAttributesBuilder,
                theListener,
                theErrorHandler,
                protocol,
                connectionType,
                theServerUUID);
    }

    /**
     * Expert-mode option to change the requested {@link InternalConnectionType}
     * and any associated properties.
     *
     * @param requestedConnectionType The requested connection type and any
     *     custom properties.
     * @return A new {@link SessionFactory} with the requested
     *     connection type. This does not change the protocol used by this
     *     {@link SessionFactory}.
     */
    public SessionFactoryImpl requestedConnectionType(
        InternalConnectionType requestedConnectionType) {

        // Copies every setting, replacing only the connection type; the requested protocol is
        // carried over unchanged.
        return
            new SessionFactoryImpl(
                theContext,
                thePrincipal,
                theCredentials,
                theProperties,
                theAttributesBuilder,
                theListener,
                theErrorHandler,
                requestedProtocol,
                requestedConnectionType,
                theServerUUID);
    }

    /**
     * Expert-mode option to set the server UUID.
     *
     * @param serverUUID The server UUID to use
     * @return A new {@link SessionFactory} with the server UUID.
     */
    public SessionFactoryImpl serverUUID(
            String serverUUID) {
        // Copies every setting, replacing only the server UUID, which openSession passes to
        // startSession.
        return
                new SessionFactoryImpl(
                        theContext,
                        thePrincipal,
                        theCredentials,
                        theProperties,
                        theAttributesBuilder,
                        theListener,
                        theErrorHandler,
                        requestedProtocol,
                        connectionType,
                        serverUUID);
    }

    /**
     * The single place where a changed attributes builder is paired with all the other current
     * settings in a new factory.
     */
    private SessionFactory withAttributes(
        SessionAttributesBuilder attributesBuilder) {

        return
            new SessionFactoryImpl(
                theContext,
                thePrincipal,
                theCredentials,
                theProperties,
                attributesBuilder,
                theListener,
                theErrorHandler,
                requestedProtocol,
                connectionType,
                theServerUUID);
    }

    /**
     * {@link SessionActivityMonitor} supplier.
     */
    public static final class SessionActivityMonitorProvider extends ProviderAdapter {

        /**
         * ProviderAdapter finds this provide method by reflection and resolves its
         * ConnectionActivityMonitorFactory parameter from the container.
         */
        public SessionActivityMonitor provide(ConnectionActivityMonitorFactory connectionActivityMonitorFactory) {
            if (DISABLE_ACTIVITY_MONITOR) {
                return SessionActivityMonitor.NOOP;
            }
            else {
                return new SessionActivityMonitorImpl(connectionActivityMonitorFactory);
            }
        }
    }

    /**
     * Holds the collaborators that every derived factory shares. Each copy passes on the same
     * Context reference instead of copying its three fields.
     */
    @Immutable
    private static final class Context {
        private final MutablePicoContainer globalDependencies;
        private final Credentials.Factory credentialsFactory;
        private final SessionContainerFactory sessionContainerFactory;

        Context(
            MutablePicoContainer globalDependencies,
            Credentials.Factory credentialsFactory,
            SessionContainerFactory sessionContainerFactory) {

            this.globalDependencies = globalDependencies;
            this.credentialsFactory = credentialsFactory;
            this.sessionContainerFactory = sessionContainerFactory;
        }
    }

    /**
     * Uses the OpenCallback as the context and forwards each event to it, dropping the extra
     * context argument.
     */
    @Immutable
    private static class OpenContextCallbackAdapter
        implements OpenContextCallback<OpenCallback> {

        @Override
        public void onError(OpenCallback context, ErrorReason errorReason) {
            context.onError(errorReason);
        }

        @Override
        public void onOpened(OpenCallback context, Session session) {
            context.onOpened(session);
        }
    }
}
