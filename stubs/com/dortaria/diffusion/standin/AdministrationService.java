// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: administration that the stand-in keeps but does not act on: topic views, remote server
// definitions, metric collectors and metrics, session tree branch mapping tables, gateway clients,
// and licence upload (always refused).
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.api.internal.connection.DiffusionURI;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult;
import com.dortaria.diffusion.client.features.control.RemoteServers.CheckRemoteServerResult.ConnectionState;
import com.dortaria.diffusion.client.features.control.RemoteServers.RemoteServer;
import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientList;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.command.receiver.CommandService.ServiceCallback;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.servers.CheckRemoteServerResultImpl;
import com.dortaria.diffusion.servers.CreateRemoteServerResult;
import com.dortaria.diffusion.servers.ListRemoteServersResult;
import com.dortaria.diffusion.servers.RemoteServerDefinition;
import com.dortaria.diffusion.sessiontrees.ExternalBranchMapping;
import com.dortaria.diffusion.sessiontrees.ExternalBranchMappingTable;
import com.dortaria.diffusion.statistics.LongValuesMap;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetrics;
import com.dortaria.diffusion.statistics.MeasuredEntityClassMetricsRequest;
import com.dortaria.diffusion.statistics.ServerMetrics;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollector;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollector;
import com.dortaria.diffusion.statistics.metriccollectors.service.SessionMetricCollectorList;
import com.dortaria.diffusion.statistics.metriccollectors.service.TopicMetricCollectorList;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.topics.views.NamedTopicViewSpecification;
import com.dortaria.diffusion.types.ErrorReportImpl;
import com.dortaria.diffusion.types.ErrorReportList;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Administration that the stand-in records, one part per client feature:
 * <ul>
 * <li>Topic views: created (or replaced) by name with the creating session's roles, listed in
 * creation order, removed. The specification's {@code map SELECTOR to PATH} head is checked; no view
 * topics are computed.
 * <li>Remote server definitions: created (name unique, URL in the client's form, option values
 * non-negative integers), listed, removed; a check tries a TCP connection to the URL's host and
 * port (timeout: the CONNECTION_TIMEOUT option, else 2 s).
 * <li>Session and topic metric collectors: put (replacing by name), listed, removed. Server metrics
 * are the server's own counts; the measured entity classes {@code sessions} and {@code topics} give,
 * per collector, the count of matching sessions or topics by group.
 * <li>Branch mapping tables: put per source branch (an empty table removes it). {@link #visiblePath}
 * gives the path at which a session sees a topic once they apply.
 * <li>Gateway clients: registered by key and removed; listed with the keys (type and id) of the
 * open gateway sessions. Status and configuration requests are forwarded to the gateway session.
 * <li>Licence upload: always refused.
 * </ul>
 * Removing what does not exist changes nothing and is not an error.
 */
public final class AdministrationService implements FeatureGroup {

    private static final String SESSIONS_CLASS = "sessions";
    private static final String TOPICS_CLASS = "topics";
    private static final List<String> COUNT = Collections.singletonList("count");
    private static final int DEFAULT_CHECK_TIMEOUT = 2000;
    private static final Pattern WORD = Pattern.compile("\\S+");
    private static final String[] VIEW_HEAD = { "'map'", "a source selector", "'to'", "a target path" };

    private final Object lock = new Object();
    private final Map<String, TopicView> views = new LinkedHashMap<>();
    private final Map<String, RemoteServerDefinition> remoteServers = new LinkedHashMap<>();
    private final Map<String, SessionMetricCollector> sessionCollectors = new LinkedHashMap<>();
    private final Map<String, TopicMetricCollector> topicCollectors = new LinkedHashMap<>();
    private final Map<String, List<Pair<SessionFilter, String>>> branchMappings = new LinkedHashMap<>();
    private final Set<GatewayClientKey> gatewayClients = new LinkedHashSet<>();
    private StandInServer server;

    @Override
    public void register(StandInServer standInServer, Dispatcher dispatcher) {
        server = standInServer;

        dispatcher.register(StandardServices.CREATE_TOPIC_VIEW, (session, request, callback) ->
            callback.respond(createTopicView(session, request)));
        dispatcher.register(StandardServices.LIST_TOPIC_VIEWS, (session, request, callback) ->
            callback.respond(new ListTopicViewsResult(values(views))));
        dispatcher.register(StandardServices.REMOVE_TOPIC_VIEW, (session, name, callback) ->
            callback.respond(remove(views, name)));

        dispatcher.register(StandardServices.CREATE_REMOTE_SERVER, (session, definition, callback) ->
            callback.respond(createRemoteServer(definition)));
        dispatcher.register(StandardServices.LIST_REMOTE_SERVERS, (session, request, callback) ->
            callback.respond(new ListRemoteServersResult(values(remoteServers))));
        dispatcher.register(StandardServices.REMOVE_REMOTE_SERVER, (session, name, callback) ->
            callback.respond(remove(remoteServers, name)));
        dispatcher.register(StandardServices.CHECK_REMOTE_SERVER, (session, name, callback) ->
            checkRemoteServer(name, callback));

        dispatcher.register(StandardServices.PUT_SESSION_METRIC_COLLECTOR, (session, collector, callback) ->
            callback.respond(putSessionMetricCollector(collector)));
        dispatcher.register(StandardServices.FETCH_SESSION_METRIC_COLLECTORS, (session, request, callback) ->
            callback.respond(new SessionMetricCollectorList(values(sessionCollectors))));
        dispatcher.register(StandardServices.REMOVE_SESSION_METRIC_COLLECTOR, (session, name, callback) ->
            callback.respond(remove(sessionCollectors, name)));
        dispatcher.register(StandardServices.PUT_TOPIC_METRIC_COLLECTOR, (session, collector, callback) -> {
            putTopicMetricCollector(collector);
            callback.respond(null);
        });
        dispatcher.register(StandardServices.FETCH_TOPIC_METRIC_COLLECTORS, (session, request, callback) ->
            callback.respond(new TopicMetricCollectorList(values(topicCollectors))));
        dispatcher.register(StandardServices.REMOVE_TOPIC_METRIC_COLLECTOR, (session, name, callback) ->
            callback.respond(remove(topicCollectors, name)));
        dispatcher.register(StandardServices.GET_SERVER_METRICS, (session, request, callback) ->
            callback.respond(serverMetrics()));
        dispatcher.register(StandardServices.GET_MEASURED_ENTITY_CLASS_METRICS, (session, request, callback) ->
            callback.respond(measuredEntityClassMetrics(session, request)));

        dispatcher.register(StandardServices.PUT_BRANCH_MAPPING_TABLE, (session, table, callback) ->
            callback.respond(putBranchMappingTable(table)));

        dispatcher.register(StandardServices.REGISTER_GATEWAY_CLIENT, (session, key, callback) -> {
            synchronized (lock) {
                gatewayClients.add(key);
            }
            callback.respond(null);
        });
        dispatcher.register(StandardServices.REMOVE_GATEWAY_CLIENT, (session, key, callback) -> {
            synchronized (lock) {
                gatewayClients.remove(key);
            }
            callback.respond(null);
        });
        dispatcher.register(StandardServices.GET_GATEWAY_CLIENTS, (session, request, callback) ->
            callback.respond(new GatewayClientList(gatewayClients())));
        dispatcher.register(StandardServices.GATEWAY_CLIENT_REQUEST, (session, request, callback) ->
            forwardGatewayRequest(request, callback));

        dispatcher.register(StandardServices.REPLACE_LICENCE, (session, licence, callback) ->
            callback.respond(ReplaceLicenceResponse.LICENCE_FILE_INVALID));
    }

    private <T> List<T> values(Map<String, ? extends T> map) {
        synchronized (lock) {
            return new ArrayList<>(map.values());
        }
    }

    private Void remove(Map<String, ?> map, String name) {
        synchronized (lock) {
            map.remove(name);
        }
        return null;
    }

    private CreateTopicViewResult createTopicView(StandInSession session, NamedTopicViewSpecification request) {
        final List<ErrorReport> errors = checkViewSpecification(request.getSpecification());
        if (!errors.isEmpty()) {
            return new CreateTopicViewResult(null, errors);
        }
        final TopicView view = new View(
            request.getName(),
            request.getSpecification(),
            ClientControlService.roles(session));
        synchronized (lock) {
            views.put(view.getName(), view);
        }
        return new CreateTopicViewResult(view, Collections.emptyList());
    }

    /**
     * Checks the head of a view specification, {@code map SELECTOR to PATH}; what follows it is kept
     * unchecked.
     */
    private List<ErrorReport> checkViewSpecification(String specification) {
        final List<String> words = new ArrayList<>();
        final List<Integer> columns = new ArrayList<>();
        final Matcher word = WORD.matcher(specification);
        while (word.find() && words.size() < 4) {
            words.add(word.group());
            columns.add(word.start() + 1);
        }
        for (int i = 0; i < VIEW_HEAD.length; i++) {
            if (i >= words.size()) {
                return report("Expected " + VIEW_HEAD[i], specification.length() + 1);
            }
            if (i % 2 == 0 && !VIEW_HEAD[i].equals("'" + words.get(i) + "'")) {
                return report("Expected " + VIEW_HEAD[i] + " but found '" + words.get(i) + "'", columns.get(i));
            }
        }
        try {
            server.getSelectorParser().parse(words.get(1));
        }
        catch (IllegalArgumentException e) {
            return report("Invalid source selector: " + e.getMessage(), columns.get(1));
        }
        final String path = words.get(3);
        if (!TopicsService.isPath(path)) {
            return report("Invalid target path '" + path + "'", columns.get(3));
        }
        return Collections.emptyList();
    }

    private static List<ErrorReport> report(String message, int column) {
        return Collections.singletonList(new ErrorReportImpl(message, 1, column));
    }

    private CreateRemoteServerResult createRemoteServer(RemoteServerDefinition definition) {
        final List<ErrorReport> errors = new ArrayList<>();
        try {
            if (DiffusionURI.parse(definition.getUrl()).getHost() == null) {
                errors.add(new ErrorReportImpl("No host in URL '" + definition.getUrl() + "'", 0, 0));
            }
        }
        catch (IllegalArgumentException e) {
            errors.add(new ErrorReportImpl("Invalid URL '" + definition.getUrl() + "': " + e.getMessage(), 0, 0));
        }
        for (Map.Entry<RemoteServer.ConnectionOption, String> option : definition.getConnectionOptions().entrySet()) {
            if (optionValue(option.getValue()) < 0) {
                errors.add(new ErrorReportImpl(
                    "Invalid value '" + option.getValue() + "' for " + option.getKey(), 0, 0));
            }
        }
        if (!errors.isEmpty()) {
            return CreateRemoteServerResult.errors(errors);
        }
        synchronized (lock) {
            if (remoteServers.putIfAbsent(definition.getName(), definition) != null) {
                throw new Dispatcher.Failure(
                    ErrorReasonException.REMOTE_SERVER_EXISTS,
                    "Remote server '" + definition.getName() + "' exists");
            }
        }
        return CreateRemoteServerResult.success(definition);
    }

    /**
     * @return the option value, or -1 if it is not a non-negative integer
     */
    private static long optionValue(String value) {
        try {
            return Long.parseLong(value.trim());
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    private void checkRemoteServer(String name, ServiceCallback<CheckRemoteServerResult> callback) {
        final RemoteServerDefinition definition;
        synchronized (lock) {
            definition = remoteServers.get(name);
        }
        if (definition == null) {
            callback.respond(new CheckRemoteServerResultImpl(ConnectionState.MISSING, ""));
            return;
        }
        final String timeoutOption =
            definition.getConnectionOptions().get(RemoteServer.ConnectionOption.CONNECTION_TIMEOUT);
        final int timeout = timeoutOption == null ?
            DEFAULT_CHECK_TIMEOUT : (int) Math.min(optionValue(timeoutOption), Integer.MAX_VALUE);
        CompletableFuture.runAsync(() -> {
            final DiffusionURI uri = DiffusionURI.parse(definition.getUrl());
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), timeout);
                callback.respond(new CheckRemoteServerResultImpl(ConnectionState.CONNECTED, ""));
            }
            catch (IOException e) {
                callback.respond(new CheckRemoteServerResultImpl(
                    ConnectionState.FAILED,
                    "Cannot connect to " + uri.getHost() + ":" + uri.getPort() + ": " + e));
            }
        });
    }

    private ErrorReportList putSessionMetricCollector(SessionMetricCollector collector) {
        final List<ErrorReport> errors = new ArrayList<>();
        try {
            SessionFilter.parse(collector.getSessionFilter());
        }
        catch (SessionFilter.InvalidFilterException e) {
            errors.addAll(e.getErrorReports());
        }
        for (String property : collector.getGroupByProperties()) {
            if (property.trim().isEmpty()) {
                errors.add(new ErrorReportImpl("Empty group by property", 0, 0));
            }
        }
        if (!errors.isEmpty()) {
            return new ErrorReportList(errors);
        }
        synchronized (lock) {
            sessionCollectors.put(collector.getName(), collector);
        }
        return ErrorReportList.SUCCESS;
    }

    private void putTopicMetricCollector(TopicMetricCollector collector) {
        server.feature(TopicsService.class).parse(collector.getTopicSelector());
        synchronized (lock) {
            topicCollectors.put(collector.getName(), collector);
        }
    }

    /**
     * The server's own counts: open {@code sessions} and {@code topics}.
     */
    private ServerMetrics serverMetrics() {
        final List<Pair<String, List<String>>> entities = Arrays.asList(
            Pair.of(SESSIONS_CLASS, COUNT),
            Pair.of(TOPICS_CLASS, COUNT));
        final List<long[]> values = Arrays.asList(
            new long[] { server.getSessions().size() },
            new long[] { server.feature(TopicsService.class).getTopics().size() });
        return new ServerMetrics(entities, values);
    }

    /**
     * For each collector of the class, keyed by its name: the count of what it selects, by the
     * values of its group-by properties (sessions) or by topic type (topics, if it groups by type).
     */
    private MeasuredEntityClassMetrics measuredEntityClassMetrics(
        StandInSession requester,
        MeasuredEntityClassMetricsRequest request) {

        final String serverName = request.getServerName();
        if (serverName != null && !serverName.equals(requester.getProperties().get(Session.SERVER_NAME))) {
            throw new Dispatcher.Failure(ErrorReason.INVALID_DATA, "No server '" + serverName + "'");
        }
        final Map<List<String>, LongValuesMap<List<String>>> values = new LinkedHashMap<>();
        if (SESSIONS_CLASS.equals(request.getMetricsClass())) {
            for (SessionMetricCollector collector : values(sessionCollectors)) {
                final SessionFilter filter = SessionFilter.parse(collector.getSessionFilter());
                final LongValuesMap<List<String>> counts = new LongValuesMap<>();
                if (collector.getGroupByProperties().isEmpty() && !collector.isRemoveMetricsWitNoMatches()) {
                    counts.put(Collections.emptyList(), new long[] { 0 });
                }
                for (StandInSession session : server.getSessions()) {
                    if (filter.matches(session)) {
                        final List<String> group = new ArrayList<>();
                        for (String property : collector.getGroupByProperties()) {
                            group.add(session.getProperties().getOrDefault(property, ""));
                        }
                        counts.computeIfAbsent(group, g -> new long[1])[0]++;
                    }
                }
                values.put(Collections.singletonList(collector.getName()), counts);
            }
        }
        else if (TOPICS_CLASS.equals(request.getMetricsClass())) {
            final List<StandInTopic> topics = server.feature(TopicsService.class).getTopics();
            for (TopicMetricCollector collector : values(topicCollectors)) {
                final TopicSelector selector = server.getSelectorParser().parse(collector.getTopicSelector());
                final LongValuesMap<List<String>> counts = new LongValuesMap<>();
                if (!collector.isGroupByTopicType()) {
                    counts.put(Collections.emptyList(), new long[] { 0 });
                }
                for (StandInTopic topic : topics) {
                    if (selector.selects(topic.getPath())) {
                        final List<String> group = collector.isGroupByTopicType() ?
                            Collections.singletonList(topic.getType().name()) : Collections.emptyList();
                        counts.computeIfAbsent(group, g -> new long[1])[0]++;
                    }
                }
                values.put(Collections.singletonList(collector.getName()), counts);
            }
        }
        else {
            throw new Dispatcher.Failure(
                ErrorReason.INVALID_DATA,
                "No measured entity class '" + request.getMetricsClass() + "'");
        }
        return new MeasuredEntityClassMetrics(COUNT, values);
    }

    private ErrorReportList putBranchMappingTable(ExternalBranchMappingTable table) {
        final List<ErrorReport> errors = new ArrayList<>();
        final String source = table.getSourceBranch();
        if (!TopicsService.isPath(source)) {
            errors.add(new ErrorReportImpl("Invalid source branch '" + source + "'", 0, 0));
        }
        final List<Pair<SessionFilter, String>> mappings = new ArrayList<>();
        for (ExternalBranchMapping mapping : table.getBranchMappings()) {
            try {
                mappings.add(Pair.of(SessionFilter.parse(mapping.getSessionFilter()), mapping.getTargetBranch()));
            }
            catch (SessionFilter.InvalidFilterException e) {
                errors.addAll(e.getErrorReports());
            }
            final String target = mapping.getTargetBranch();
            if (!TopicsService.isPath(target) || under(target, source) || under(source, target)) {
                errors.add(new ErrorReportImpl("Invalid target branch '" + target + "'", 0, 0));
            }
        }
        if (!errors.isEmpty()) {
            return new ErrorReportList(errors);
        }
        synchronized (lock) {
            if (mappings.isEmpty()) {
                branchMappings.remove(source);
            }
            else {
                branchMappings.put(source, mappings);
            }
        }
        return ErrorReportList.SUCCESS;
    }

    private static boolean under(String path, String branch) {
        return path.equals(branch) || path.startsWith(branch + "/");
    }

    /**
     * Gives the path at which a session sees a topic, applying the branch mapping tables. For each
     * table, the first mapping whose session filter selects the session (if any) serves the table's
     * source branch from its target branch: a topic under the target branch is seen under the source
     * branch instead, and a topic under the source branch itself is not seen. Other topics are seen
     * at their own paths.
     *
     * @param session the session
     * @param topicPath the topic's path
     * @return the path the session sees it at, or null if it does not see it
     */
    String visiblePath(StandInSession session, String topicPath) {
        final Map<String, List<Pair<SessionFilter, String>>> tables;
        synchronized (lock) {
            tables = new LinkedHashMap<>(branchMappings);
        }
        for (Map.Entry<String, List<Pair<SessionFilter, String>>> table : tables.entrySet()) {
            for (Pair<SessionFilter, String> mapping : table.getValue()) {
                if (mapping.getFirst().matches(session)) {
                    final String target = mapping.getSecond();
                    if (under(topicPath, target)) {
                        return table.getKey() + topicPath.substring(target.length());
                    }
                    if (under(topicPath, table.getKey())) {
                        return null;
                    }
                    break;
                }
            }
        }
        return topicPath;
    }

    /**
     * @return the registered gateway clients, then those of open gateway sessions not registered
     */
    private List<GatewayClientKey> gatewayClients() {
        final Set<GatewayClientKey> keys;
        synchronized (lock) {
            keys = new LinkedHashSet<>(gatewayClients);
        }
        for (StandInSession session : server.getSessions()) {
            final String type = session.getProperties().get(Session.GATEWAY_TYPE);
            final String id = session.getProperties().get(Session.GATEWAY_ID);
            if (session.getConnectionType().isGatewayClient() && type != null && id != null) {
                keys.add(new GatewayClientKey(type, id));
            }
        }
        return new ArrayList<>(keys);
    }

    private void forwardGatewayRequest(GatewayClientRequest request, ServiceCallback<GatewayResponse> callback) {
        final StandInSession gateway = server.getSession(request.getSessionId());
        if (gateway == null || !gateway.getConnectionType().isGatewayClient()) {
            throw new Dispatcher.Failure(
                ErrorReason.NO_SUCH_SESSION,
                "No gateway session " + request.getSessionId());
        }
        MessagingService.relay(
            gateway.sendRequest(StandardServices.GATEWAY_REQUEST, request.getRequest()),
            callback,
            ErrorReason.NO_SUCH_SESSION);
    }

    /** A topic view as recorded. */
    private static final class View implements TopicView {
        private final String name;
        private final String specification;
        private final Set<String> roles;

        View(String name, String specification, Set<String> roles) {
            this.name = name;
            this.specification = specification;
            this.roles = roles;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getSpecification() {
            return specification;
        }

        @Override
        public Set<String> getRoles() {
            return roles;
        }

        @Override
        public String toString() {
            return "View[" + name + ", " + specification + "]";
        }
    }
}
