// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: the server itself: configuration (principals, system ping period, TLS key store), the
// listening socket on 127.0.0.1 (plain and TLS on the same port), the connection handshake and
// authentication, the session registry, and the one place where feature groups are registered.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.TransportType;
import com.dortaria.diffusion.cache.SimpleCache;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clients.token.impl.SessionTokenImpl;
import com.dortaria.diffusion.command.serialisers.CommandSerialisersProvider;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolConstants;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.Protocol4CredentialsTunnel;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.io.http.ParseHTTPException;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParserImpl;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small working stand-in for the messaging server, for the library's tests. It speaks the
 * client's wire protocol (WebSocket at {@code /diffusion}, HTTP long polling, both optionally over
 * TLS on the same port) and keeps real state: sessions, topics, subscriptions.
 * <p>
 * Use: {@code try (StandInServer server = new StandInServer().principal("admin", "pw")) { int port =
 * server.start(0); ... Diffusion.sessions().principal("admin").password("pw").open("ws://127.0.0.1:" + port) }}.
 * From the command line: {@code StandInServer PORT [principal:password ...] [--keystore=FILE
 * --keystore-password=PW] [--ping=MS]}.
 * <p>
 * <b>Adding a feature group.</b> Write a class implementing {@link FeatureGroup} in this package
 * (e.g. {@code TimeSeriesService}), and add one line for it in {@link #registerFeatureGroups()}.
 * In {@link FeatureGroup#register} register a handler per service with
 * {@code dispatcher.register(StandardServices.X, (session, request, callback) -> ...)}: the request
 * arrives deserialised, answer with {@code callback.respond(response)} or
 * {@code callback.fail(reason, text)} (or throw {@link Dispatcher.Failure}). To push something to a
 * session use {@link StandInSession#sendOneWay} (notifications, cid 0),
 * {@link StandInSession#sendRequest} (requests the client answers; returns a future) or
 * {@link StandInSession#sendTopicValue}. Keep per-session state with
 * {@link StandInSession#attachment(Object, Function)} and free it in
 * {@link FeatureGroup#sessionClosed}. Reach other groups with {@link #feature(Class)} (for example
 * {@code server.feature(TopicsService.class).getTopic(path)}).
 */
public final class StandInServer implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(StandInServer.class);

    private static final char[] TOKEN_CHARACTERS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    /**
     * Decides on a connecting principal (or a session's new principal) before the server's own
     * principal table. Returns true to allow, false to deny, null to leave the decision to the next
     * authenticator.
     */
    @FunctionalInterface
    public interface Authenticator {
        /**
         * @param principal the principal the client named ("" for anonymous)
         * @param credentials the credentials the client sent
         * @param proposedProperties the session properties the client proposed
         * @param sessionProperties the session's properties (none yet for a new connection); one
         *        that allows may add to them
         * @return true to allow, false to deny, null to abstain
         */
        Boolean authenticate(
            String principal,
            Credentials credentials,
            Map<String, String> proposedProperties,
            Map<String, String> sessionProperties);
    }

    private final SecureRandom random = new SecureRandom();
    private final long serverInstance = random.nextLong() & Long.MAX_VALUE;
    private final AtomicLong nextSessionValue = new AtomicLong(1);
    private final Map<String, String> principals = new ConcurrentHashMap<>();
    private final List<Authenticator> authenticators = new CopyOnWriteArrayList<>();
    private final Map<InternalSessionId, StandInSession> sessions = new ConcurrentHashMap<>();
    private final Map<SessionToken, StandInSession> sessionsByToken = new ConcurrentHashMap<>();
    private final Map<Class<?>, FeatureGroup> featureGroups = new LinkedHashMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final DataTypes dataTypes = new DataTypesImpl();
    private final StandardServices definitions = new StandardServices();
    private final SerialisationContext serialisationContext;
    private final Dispatcher dispatcher;
    private final TopicSelectorParser selectorParser = new TopicSelectorParserImpl(new SimpleCache<>());
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread thread = new Thread(r, "stand-in-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private volatile long systemPingPeriod;
    private volatile SSLContext sslContext;
    private volatile ServerSocket serverSocket;

    /**
     * Creates a server with no principals (anonymous sessions only), no system pings and no TLS.
     */
    public StandInServer() {
        serialisationContext = new CommandSerialisersProvider().provide(dataTypes);
        dispatcher = new Dispatcher(definitions, serialisationContext);
        registerFeatureGroups();
    }

    /**
     * The one place where feature groups are registered, in this order.
     */
    private void registerFeatureGroups() {
        addFeatureGroup(new PingsService());
        addFeatureGroup(new TopicsService());
        addFeatureGroup(new MessagingService());
        addFeatureGroup(new SessionLocksService());
        addFeatureGroup(new AdministrationService());
        addFeatureGroup(new AuthenticationService());
        addFeatureGroup(new SecurityService());
        addFeatureGroup(new ClientControlService());
        addFeatureGroup(new TimeSeriesService());
        addFeatureGroup(new SubscriptionControlService());
        addFeatureGroup(new TopicNotificationsService());
        addFeatureGroup(new TopicHandlersService());
        addFeatureGroup(new TopicUpdateService());
        addFeatureGroup(new InternalTopicsService());
    }

    private void addFeatureGroup(FeatureGroup group) {
        featureGroups.put(group.getClass(), group);
        group.register(this, dispatcher);
    }

    /**
     * Adds a principal that may connect with a password.
     *
     * @param name the principal
     * @param password the password
     * @return this server
     */
    public StandInServer principal(String name, String password) {
        principals.put(name, password);
        return this;
    }

    /**
     * Adds an authenticator, consulted before the principal table.
     *
     * @param authenticator the authenticator
     * @return this server
     */
    public StandInServer authenticator(Authenticator authenticator) {
        authenticators.add(authenticator);
        return this;
    }

    /**
     * Sets the system ping period given to new sessions. 0 (the default) sends no system pings and
     * turns off the client's idle check.
     *
     * @param periodMillis the period in milliseconds
     * @return this server
     */
    public StandInServer systemPingPeriod(long periodMillis) {
        systemPingPeriod = periodMillis;
        return this;
    }

    /**
     * Accepts TLS connections (for {@code wss://} and {@code xhrs://}) with the key in a key store
     * file (any type {@link KeyStore#getInstance(java.io.File, char[])} recognises, e.g. PKCS12 made
     * by {@code keytool}). Plain connections are still accepted on the same port.
     *
     * @param keyStore the key store file
     * @param password the password of the store and of its key
     * @return this server
     * @throws IOException if the store cannot be read
     * @throws GeneralSecurityException if the store or key cannot be used
     */
    public StandInServer keyStore(Path keyStore, char[] password) throws IOException, GeneralSecurityException {
        final KeyStore store = KeyStore.getInstance(keyStore.toFile(), password);
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        sslContext = context;
        return this;
    }

    /**
     * Starts listening on 127.0.0.1.
     *
     * @param port the port, 0 for an ephemeral port
     * @return the bound port
     * @throws IOException if the port cannot be bound
     */
    public synchronized int start(int port) throws IOException {
        if (serverSocket != null) {
            throw new IllegalStateException("Already started");
        }
        final ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        serverSocket = socket;
        final Thread acceptor = new Thread(() -> acceptLoop(socket), "stand-in-acceptor-" + socket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        LOG.info("Stand-in server listening on 127.0.0.1:{}", socket.getLocalPort());
        return socket.getLocalPort();
    }

    /**
     * @return the bound port, or -1 if not started
     */
    public int getPort() {
        final ServerSocket socket = serverSocket;
        return socket == null ? -1 : socket.getLocalPort();
    }

    private void acceptLoop(ServerSocket listener) {
        while (!listener.isClosed()) {
            final Socket socket;
            try {
                socket = listener.accept();
            }
            catch (IOException e) {
                if (!listener.isClosed()) {
                    LOG.warn("Accept failed", e);
                }
                return;
            }
            sockets.add(socket);
            final Thread thread = new Thread(
                new ConnectionHandler(this, socket),
                "stand-in-connection-" + socket.getPort());
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Stops listening, aborts every session (so clients close rather than try to reconnect) and
     * closes every connection.
     */
    @Override
    public void close() {
        final ServerSocket socket = serverSocket;
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException e) {
                LOG.debug("Close failed", e);
            }
        }
        sessions.values().forEach(StandInSession::abort);
        final long end = System.currentTimeMillis() + 1000;
        while (!sessions.isEmpty() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        new ArrayList<>(sessions.values()).forEach(StandInSession::close);
        for (Socket s : sockets) {
            IOUtils.closeQuietly(s);
        }
        featureGroups.values().forEach(FeatureGroup::close);
        scheduler.shutdownNow();
    }

    /**
     * @return the feature group of the given class
     * @throws IllegalArgumentException if it is not registered
     */
    public <F extends FeatureGroup> F feature(Class<F> groupClass) {
        final FeatureGroup group = featureGroups.get(groupClass);
        if (group == null) {
            throw new IllegalArgumentException(groupClass + " is not registered");
        }
        return groupClass.cast(group);
    }

    /**
     * @return the open sessions
     */
    public Collection<StandInSession> getSessions() {
        return Collections.unmodifiableCollection(sessions.values());
    }

    /**
     * @param sessionId a session id
     * @return the open session with that id, or null
     */
    public StandInSession getSession(InternalSessionId sessionId) {
        return sessions.get(sessionId);
    }

    /**
     * @param sessionId a session id
     * @return the open session with that id
     * @throws Dispatcher.Failure (NO_SUCH_SESSION) if there is none
     */
    StandInSession requireSession(InternalSessionId sessionId) {
        final StandInSession session = sessions.get(sessionId);
        if (session == null) {
            throw new Dispatcher.Failure(ErrorReason.NO_SUCH_SESSION, "No session " + sessionId);
        }
        return session;
    }

    /**
     * @param sessionId a session id in its string form (as {@code Session.getSessionId().toString()})
     * @return the open session with that id, or null
     */
    public StandInSession getSession(String sessionId) {
        return sessions.get(SessionIdImpl.parseString(sessionId));
    }

    StandInSession getSessionByToken(SessionToken token) {
        return sessionsByToken.get(token);
    }

    /**
     * @return the serialisers, as the client builds them
     */
    public SerialisationContext getSerialisationContext() {
        return serialisationContext;
    }

    /**
     * @return the data types, for reading and writing values
     */
    public DataTypes getDataTypes() {
        return dataTypes;
    }

    /**
     * @return the topic selector parser
     */
    public TopicSelectorParser getSelectorParser() {
        return selectorParser;
    }

    /**
     * @return a single-thread scheduler for timed work
     */
    public ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    /**
     * @return the system ping period given to new sessions
     */
    public long getSystemPingPeriod() {
        return systemPingPeriod;
    }

    SSLContext getSslContext() {
        return sslContext;
    }

    Dispatcher getDispatcher() {
        return dispatcher;
    }

    void forgetSocket(Socket socket) {
        sockets.remove(socket);
    }

    /**
     * The result of a connection handshake: the bytes of the connection response, and the new session
     * if it succeeded.
     */
    static final class Handshake {
        final byte[] response;
        final StandInSession session;
        /** True if the session existed: the client has reconnected to it. */
        final boolean reconnected;

        Handshake(byte[] response, StandInSession session) {
            this(response, session, false);
        }

        Handshake(byte[] response, StandInSession session, boolean reconnected) {
            this.response = response;
            this.session = session;
            this.reconnected = reconnected;
        }
    }

    /**
     * Runs the connection handshake: reads the connection parameters, authenticates, creates the
     * session (or, for a reconnection, finds it). The caller writes the response, then calls
     * {@link #sessionOpened} for a new session.
     *
     * @param parameters the connection parameters by name ({@code ty, v, ca, username, password, sp,
     *        r, c, ...}), already percent-decoded
     * @param transport the transport the connection arrived on
     * @param clientAddress the client's address
     */
    Handshake connect(Function<String, String> parameters, TransportType transport, InetAddress clientAddress) {
        final ProtocolVersion requested;
        try {
            requested = ProtocolVersion.fromASCII(String.valueOf(parameters.apply("v")).trim());
        }
        catch (NumberFormatException e) {
            return reject(ProtocolVersion.CURRENT_VERSION, ResponseCode.CONNECTION_PROTOCOL_ERROR);
        }
        if (requested == ProtocolVersion.UNKNOWN_EARLY_VERSION) {
            return reject(ProtocolVersion.CURRENT_VERSION, ResponseCode.CONNECTION_PROTOCOL_ERROR);
        }
        final ProtocolVersion version =
            requested.isLaterThan(ProtocolVersion.CURRENT_VERSION) ? ProtocolVersion.CURRENT_VERSION : requested;

        if (parameters.apply("c") != null) {
            return reconnect(parameters, version);
        }

        InternalConnectionType type = InternalConnectionType.byHeader(parameters.apply("ty"));
        if (type == null) {
            type = transport == TransportType.WEBSOCKET ?
                InternalConnectionType.WEBSOCKET_JAVA_CLIENT : InternalConnectionType.HTTP_JAVA_CLIENT;
        }

        final String principalParameter = parameters.apply("username");
        final String principal = principalParameter == null ? "" : principalParameter;
        final Credentials credentials;
        final Map<String, String> proposed;
        try {
            credentials = Protocol4CredentialsTunnel.INSTANCE.decodeFromString(parameters.apply("password"));
            proposed = parseProperties(parameters.apply("sp"));
        }
        catch (ParseHTTPException | IllegalArgumentException e) {
            LOG.debug("Bad connection parameters", e);
            return reject(version, ResponseCode.CONNECTION_PROTOCOL_ERROR);
        }

        final Map<String, String> granted = authenticate(principal, credentials, proposed, new HashMap<>());
        if (granted == null) {
            LOG.debug("Authentication failed for principal '{}'", principal);
            return reject(version, ResponseCode.AUTHENTICATION_FAILED);
        }

        final String capabilities = parameters.apply("ca");
        final String reconnect = parameters.apply("r");
        final ConnectionInfo info = new ConnectionInfo(
            type,
            capabilities == null ?
                ConnectionCapabilities.NO_CAPABILITIES :
                ConnectionCapabilities.fromByte((byte) Integer.parseInt(capabilities.trim())),
            version,
            reconnect == null ? 0 : Integer.parseInt(reconnect.trim()));

        final InternalSessionId sessionId = new SessionIdImpl(serverInstance, nextSessionValue.getAndIncrement());
        final StandInSession session = new StandInSession(this, sessionId, newToken(), principal, type, info);
        final Map<String, String> properties = session.getProperties();
        for (Map.Entry<String, String> e : proposed.entrySet()) {
            if (!e.getKey().startsWith("$") || type.isGatewayClient() &&
                (e.getKey().equals(Session.GATEWAY_TYPE) || e.getKey().equals(Session.GATEWAY_ID))) {
                properties.put(e.getKey(), e.getValue());
            }
        }
        properties.put(Session.SESSION_ID, sessionId.toString());
        properties.put(Session.PRINCIPAL, principal);
        properties.put(Session.CLIENT_TYPE, type.getClientType().name());
        properties.put(Session.TRANSPORT, type.getTransportType().name());
        properties.put(Session.CONNECTOR, "stand-in");
        properties.put(Session.SERVER_NAME, "stand-in");
        properties.put(Session.CLIENT_IP, clientAddress.getHostAddress());
        properties.put(Session.START_TIME, Long.toString(System.currentTimeMillis()));
        properties.put(Session.ROLES, "");
        properties.put(Session.COUNTRY, "");
        properties.put(Session.LANGUAGE, "");
        properties.putAll(granted);

        sessions.put(sessionId, session);
        sessionsByToken.put(session.getToken(), session);
        LOG.debug("{} connected over {}", session, transport);
        return new Handshake(connectionResponse(ResponseCode.OK, version, session), session);
    }

    /**
     * Reconnects a client to its session ({@code c} the token, {@code cs} the oldest message the
     * client can send again, {@code ss} the number of messages it has received): RECONNECTED with
     * the number of messages received from the client, or the reason the session cannot be had.
     */
    private Handshake reconnect(Function<String, String> parameters, ProtocolVersion version) {
        final StandInSession session =
            getSessionByToken(SessionTokenImpl.fromExternalString(parameters.apply("c").trim()));
        if (session == null) {
            return reject(version, ResponseCode.UNKNOWN_SESSION);
        }
        final int recoverySequence;
        try {
            recoverySequence = session.reconnect(
                Integer.parseInt(String.valueOf(parameters.apply("cs")).trim()),
                Integer.parseInt(String.valueOf(parameters.apply("ss")).trim()));
        }
        catch (NumberFormatException e) {
            return reject(version, ResponseCode.CONNECTION_PROTOCOL_ERROR);
        }
        if (recoverySequence == SessionRecovery.UNKNOWN_SESSION) {
            return reject(version, ResponseCode.UNKNOWN_SESSION);
        }
        if (recoverySequence == SessionRecovery.MESSAGES_LOST) {
            return reject(version, ResponseCode.RECONNECTION_FAILED_MESSAGE_LOSS);
        }
        LOG.debug("{} reconnected", session);
        return new Handshake(
            connectionResponse(ResponseCode.RECONNECTED, session.getProtocolVersion(), session, recoverySequence),
            session,
            true);
    }

    private Handshake reject(ProtocolVersion version, ResponseCode code) {
        return new Handshake(connectionResponse(code, version, null), null);
    }

    private byte[] connectionResponse(ResponseCode code, ProtocolVersion version, StandInSession session) {
        return connectionResponse(code, version, session, 0);
    }

    /**
     * The connection response: protocol byte, version, code; and for a success the session id (two
     * fixed longs), the 24-byte token, the system ping period and, for a reconnection, the number
     * of messages received from the client, else (from version 17) the largest message accepted.
     */
    private byte[] connectionResponse(
        ResponseCode code,
        ProtocolVersion version,
        StandInSession session,
        int recoverySequence) {

        if (session == null) {
            return new byte[] { ProtocolConstants.PROTOCOL_BYTE, version.asByte(), code.toByte() };
        }
        final boolean reconnected = code == ResponseCode.RECONNECTED;
        final boolean withSize = !reconnected && version.isAtLeast(ProtocolVersion.PROTOCOL_17_VERSION);
        final ByteBuffer response = ByteBuffer.allocate(51 + (reconnected || withSize ? 4 : 0));
        response.put(ProtocolConstants.PROTOCOL_BYTE);
        response.put(version.asByte());
        response.put(code.toByte());
        response.putLong(session.getSessionId().getServerInstance());
        response.putLong(session.getSessionId().getValue());
        session.getToken().toBytes().copyTo(response);
        response.putLong(systemPingPeriod);
        if (reconnected) {
            response.putInt(recoverySequence);
        }
        else if (withSize) {
            response.putInt(Integer.MAX_VALUE);
        }
        return response.array();
    }

    /**
     * Asks the authenticators in turn, then the system authentication store (whose passwords are
     * the principal table).
     *
     * @return the session properties with what the authentication gave, or null if denied
     */
    Map<String, String> authenticate(
        String principal,
        Credentials credentials,
        Map<String, String> proposed,
        Map<String, String> sessionProperties) {

        for (Authenticator authenticator : authenticators) {
            final Boolean decision = authenticator.authenticate(principal, credentials, proposed, sessionProperties);
            if (decision != null) {
                return decision ? sessionProperties : null;
            }
        }
        return feature(SecurityService.class).authenticate(principal, credentials, proposed, sessionProperties) ?
            sessionProperties : null;
    }

    /**
     * @return the principal table, live: the passwords of the system authentication store
     */
    Map<String, String> getPrincipals() {
        return principals;
    }

    private SessionToken newToken() {
        final byte[] token = new byte[SessionToken.TOKEN_LENGTH];
        for (int i = 0; i < token.length; i++) {
            token[i] = (byte) TOKEN_CHARACTERS[random.nextInt(TOKEN_CHARACTERS.length)];
        }
        return new SessionTokenImpl(token);
    }

    /**
     * Parses proposed session properties in the client's form {@code {"key":"value",...}} (keys and
     * values quoted with ' or ", quotes and backslashes escaped by a backslash).
     */
    static Map<String, String> parseProperties(String text) {
        final Map<String, String> result = new LinkedHashMap<>();
        if (text == null || text.trim().isEmpty()) {
            return result;
        }
        final String s = text.trim();
        if (s.charAt(0) != '{' || s.charAt(s.length() - 1) != '}') {
            throw new IllegalArgumentException("Bad session properties: " + text);
        }
        final List<String> tokens = new ArrayList<>();
        int i = 1;
        while (i < s.length() - 1) {
            final char c = s.charAt(i);
            if (c == '"' || c == '\'') {
                final StringBuilder token = new StringBuilder();
                i++;
                while (i < s.length() - 1 && s.charAt(i) != c) {
                    if (s.charAt(i) == '\\') {
                        i++;
                    }
                    token.append(s.charAt(i));
                    i++;
                }
                tokens.add(token.toString());
            }
            i++;
        }
        if (tokens.size() % 2 != 0) {
            throw new IllegalArgumentException("Bad session properties: " + text);
        }
        for (int t = 0; t < tokens.size(); t += 2) {
            result.put(tokens.get(t), tokens.get(t + 1));
        }
        return result;
    }

    /**
     * Tells the feature groups that a session is open. Called by the transport once the connection
     * response has been written.
     */
    void sessionOpened(StandInSession session) {
        for (FeatureGroup group : featureGroups.values()) {
            group.sessionOpened(session);
        }
    }

    /**
     * Tells the feature groups that a session has lost its connection and waits for a reconnection.
     */
    void connectionLost(StandInSession session) {
        featureGroups.values().forEach(group -> group.connectionLost(session));
    }

    /**
     * Called once by {@link StandInSession#close()}.
     */
    void sessionClosed(StandInSession session) {
        sessions.remove(session.getSessionId());
        sessionsByToken.remove(session.getToken());
        for (FeatureGroup group : featureGroups.values()) {
            try {
                group.sessionClosed(session);
            }
            catch (RuntimeException e) {
                LOG.warn("{} failed to clean up {}", group, session, e);
            }
        }
    }

    /**
     * Runs a server until the process is stopped.
     *
     * @param args {@code PORT [principal:password ...] [--keystore=FILE] [--keystore-password=PW]
     *        [--ping=MILLIS]}
     * @throws Exception if the server cannot start
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StandInServer PORT [principal:password ...] " +
                "[--keystore=FILE --keystore-password=PW] [--ping=MILLIS]");
            System.exit(2);
        }
        final StandInServer server = new StandInServer();
        String keyStore = null;
        String keyStorePassword = "";
        for (int i = 1; i < args.length; i++) {
            final String arg = args[i];
            if (arg.startsWith("--keystore=")) {
                keyStore = arg.substring("--keystore=".length());
            }
            else if (arg.startsWith("--keystore-password=")) {
                keyStorePassword = arg.substring("--keystore-password=".length());
            }
            else if (arg.startsWith("--ping=")) {
                server.systemPingPeriod(Long.parseLong(arg.substring("--ping=".length())));
            }
            else {
                final int colon = arg.indexOf(':');
                if (colon < 0) {
                    throw new IllegalArgumentException("Expected principal:password, got " + arg);
                }
                server.principal(arg.substring(0, colon), arg.substring(colon + 1));
            }
        }
        if (keyStore != null) {
            server.keyStore(Path.of(keyStore), keyStorePassword.toCharArray());
        }
        final int port = server.start(Integer.parseInt(args[0]));
        System.out.println("Stand-in server listening on 127.0.0.1:" + port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        Thread.currentThread().join();
    }
}
