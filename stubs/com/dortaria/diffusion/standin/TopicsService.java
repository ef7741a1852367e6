// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: the topic tree and subscriptions: add and remove topics, subscribe and unsubscribe by
// selector (notifications and values), set and add-and-set values, and fetch.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.topics.TopicControl.AddTopicResult;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.commands.fetch.FetchQuery;
import com.dortaria.diffusion.command.commands.fetch.FetchQueryResult;
import com.dortaria.diffusion.command.commands.fetch.FetchRange;
import com.dortaria.diffusion.command.commands.fetch.FetchTopicResult;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.constraints.BinaryValue;
import com.dortaria.diffusion.constraints.Conjunction;
import com.dortaria.diffusion.constraints.NoTopic;
import com.dortaria.diffusion.constraints.NoValue;
import com.dortaria.diffusion.constraints.Unconstrained;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;
import com.dortaria.diffusion.topics.update.conditional.AddAndSetTopicRequest;
import com.dortaria.diffusion.topics.update.conditional.SetTopicRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/**
 * Topics and subscriptions.
 * <p>
 * Topics are kept by path in topic-tree order (path components compared one by one). A session's
 * subscriptions are the selectors it subscribed and unsubscribed, in order: a topic is subscribed
 * if the latest of them that selects its path was a subscription. The path is the one the session
 * sees once the branch mapping tables apply ({@link AdministrationService#visiblePath}); a topic
 * the session does not see is not subscribed. So topics added later are
 * subscribed if they match. A subscribed session is sent NOTIFY_SUBSCRIPTION (cid 0) and then the
 * topic's value if it has one; later values follow as topic value messages (or binary deltas, see
 * {@link TopicUpdateService#deltaFor}); unsubscription and removal send NOTIFY_UNSUBSCRIPTION
 * (cid 0). All changes happen under one lock, so each session sees them in order.
 * <p>
 * Other feature groups use {@link #getTopic}, {@link #requireTopic}, {@link #addTopic},
 * {@link #publish}, {@link #parse}, {@link #subscribe} and {@link #unsubscribe}.
 */
public final class TopicsService implements FeatureGroup {

    /** Orders paths as the topic tree does: by component. */
    static final Comparator<String> PATH_ORDER = (a, b) -> {
        final String[] x = a.split("/", -1);
        final String[] y = b.split("/", -1);
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            final int c = x[i].compareTo(y[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(x.length, y.length);
    };

    private final Object lock = new Object();
    private final TreeMap<String, StandInTopic> topics = new TreeMap<>(PATH_ORDER);
    private final AtomicInteger nextTopicId = new AtomicInteger(1);
    private final List<TopicTreeListener> treeListeners = new CopyOnWriteArrayList<>();
    private volatile BiConsumer<StandInSession, StandInTopic> routingSubscriber = (session, topic) -> { };
    private volatile SelectorCheck selectorCheck = (session, selector, serve) -> serve.run();
    private StandInServer server;

    /** Told of topics added and removed and of values published, under the lock, in order. */
    public interface TopicTreeListener {
        default void topicAdded(StandInTopic topic) {
        }

        default void topicRemoved(StandInTopic topic) {
        }

        default void valuePublished(StandInTopic topic, IBytes value) {
        }
    }

    /** Runs before a subscription or fetch is served; calls {@code serve} now or later. */
    @FunctionalInterface
    public interface SelectorCheck {
        void check(StandInSession session, TopicSelector selector, Runnable serve);
    }

    /** @return the lock under which the topics change, for groups that make several changes at once */
    Object getLock() {
        return lock;
    }

    /** Adds a listener of the topic tree. */
    public void addTreeListener(TopicTreeListener listener) {
        treeListeners.add(listener);
    }

    /** Sets what subscribes a session to a ROUTING topic (under the lock) in place of this class. */
    public void setRoutingSubscriber(BiConsumer<StandInSession, StandInTopic> subscriber) {
        routingSubscriber = subscriber;
    }

    /** Sets the check run before subscriptions and fetches. */
    public void setSelectorCheck(SelectorCheck check) {
        selectorCheck = check;
    }

    /** A subscription or unsubscription of a session. */
    private static final class Selection {
        private final TopicSelector selector;
        private final boolean subscribe;

        Selection(TopicSelector selector, boolean subscribe) {
            this.selector = selector;
            this.subscribe = subscribe;
        }
    }

    /**
     * Selectors added in order, the latest that selects a path deciding: the subscriptions of a
     * session (guarded by the lock), or the selections of a topic notification listener.
     */
    static final class Selections {
        private final List<Selection> selections = new ArrayList<>();

        void add(TopicSelector selector, boolean subscribe) {
            selections.removeIf(s -> s.selector.getExpression().equals(selector.getExpression()));
            selections.add(new Selection(selector, subscribe));
        }

        boolean selects(String path) {
            for (int i = selections.size() - 1; i >= 0; i--) {
                final Selection selection = selections.get(i);
                if (selection.selector.selects(path)) {
                    return selection.subscribe;
                }
            }
            return false;
        }
    }

    @Override
    public void register(StandInServer standInServer, Dispatcher dispatcher) {
        server = standInServer;
        dispatcher.register(StandardServices.SUBSCRIBE, (session, selector, callback) -> {
            final TopicSelector parsed = parse(selector);
            selectorCheck.check(session, parsed, () -> {
                subscribe(session, parsed);
                callback.respond(null);
            });
        });
        dispatcher.register(StandardServices.UNSUBSCRIBE, (session, selector, callback) -> {
            unsubscribe(session, parse(selector), Topics.UnsubscribeReason.REQUESTED);
            callback.respond(null);
        });
        dispatcher.register(StandardServices.TOPIC_ADD, (session, request, callback) ->
            callback.respond(addTopic(request.getTopicPath(), request.getTopicSpecification())));
        dispatcher.register(StandardServices.TOPIC_REMOVAL, (session, request, callback) ->
            callback.respond(removeTopics(request.getSelectorExpression())));
        dispatcher.register(StandardServices.SET_TOPIC, (session, request, callback) -> {
            set(session, request);
            callback.respond(null);
        });
        dispatcher.register(StandardServices.ADD_AND_SET_TOPIC, (session, request, callback) ->
            callback.respond(addAndSet(session, request)));
        dispatcher.register(StandardServices.FETCH_QUERY, (session, query, callback) ->
            selectorCheck.check(session, parse(query.getSelector()), () -> callback.respond(fetch(query))));
    }

    @Override
    public void sessionClosed(StandInSession session) {
        synchronized (lock) {
            for (StandInTopic topic : topics.values()) {
                topic.subscribers().remove(session);
            }
        }
    }

    /**
     * @return the parsed selector
     * @throws Dispatcher.Failure (INVALID_DATA) if it cannot be parsed
     */
    TopicSelector parse(String expression) {
        try {
            return server.getSelectorParser().parse(expression);
        }
        catch (IllegalArgumentException e) {
            throw new Dispatcher.Failure(ErrorReason.INVALID_DATA, e.getMessage());
        }
    }

    /**
     * @param path a topic path
     * @return the topic, or null if there is none
     */
    public StandInTopic getTopic(String path) {
        synchronized (lock) {
            return topics.get(path);
        }
    }

    /**
     * @param path a topic path
     * @param type the type the request needs
     * @param wrongType the error reason if the topic is of another type
     * @return the topic
     * @throws Dispatcher.Failure (NO_SUCH_TOPIC, or the given reason) if there is no such topic or
     *         it is of another type
     */
    StandInTopic requireTopic(String path, TopicType type, ErrorReason wrongType) {
        final StandInTopic topic = getTopic(path);
        if (topic == null) {
            throw new Dispatcher.Failure(ErrorReasonException.NO_SUCH_TOPIC, "No topic " + path);
        }
        if (topic.getType() != type) {
            throw new Dispatcher.Failure(wrongType, "Topic " + path + " is " + topic.getType() + ", not " + type);
        }
        return topic;
    }

    /**
     * @return the topics in path order
     */
    public List<StandInTopic> getTopics() {
        synchronized (lock) {
            return new ArrayList<>(topics.values());
        }
    }

    /**
     * Adds a topic, and subscribes the sessions whose subscriptions select it.
     *
     * @param path the path
     * @param specification the specification
     * @return CREATED, or EXISTS if a topic with the same specification is there
     * @throws Dispatcher.Failure if the path or specification is invalid, or a topic with another
     *         specification exists
     */
    public AddTopicResult addTopic(String path, TopicSpecification specification) {
        checkPath(path);
        checkSpecification(specification);
        synchronized (lock) {
            final StandInTopic existing = topics.get(path);
            if (existing != null) {
                if (existing.getSpecification().equals(specification)) {
                    return AddTopicResult.EXISTS;
                }
                throw new Dispatcher.Failure(
                    ErrorReasonException.TOPIC_EXISTS_MISMATCH,
                    "Topic " + path + " exists with specification " + existing.getSpecification());
            }
            final StandInTopic topic = new StandInTopic(nextTopicId.getAndIncrement(), path, specification);
            topics.put(path, topic);
            for (StandInSession session : server.getSessions()) {
                final Selections selections = session.attachment(Selections.class);
                final String seen = visiblePath(session, path);
                if (selections != null && seen != null && selections.selects(seen)) {
                    subscribe(session, topic);
                }
            }
            treeListeners.forEach(listener -> listener.topicAdded(topic));
            return AddTopicResult.CREATED;
        }
    }

    /**
     * @return whether a path is a valid topic path: not empty, no empty component
     */
    static boolean isPath(String path) {
        return !path.isEmpty() && !path.startsWith("/") && !path.endsWith("/") && !path.contains("//");
    }

    private static void checkPath(String path) {
        if (!isPath(path)) {
            throw new Dispatcher.Failure(ErrorReasonException.TOPIC_PATH_INVALID, "Invalid topic path '" + path + "'");
        }
    }

    private static void checkSpecification(TopicSpecification specification) {
        final TopicType type = specification.getType();
        if (type == TopicType.UNKNOWN_TOPIC_TYPE ||
            type == TopicType.TIME_SERIES &&
            specification.getProperties().get(TopicSpecification.TIME_SERIES_EVENT_VALUE_TYPE) == null) {
            throw new Dispatcher.Failure(
                ErrorReasonException.TOPIC_SPECIFICATION_INVALID,
                "Invalid topic specification " + specification);
        }
    }

    /**
     * Removes the topics a selector selects, sending their subscribers an unsubscription
     * notification (REMOVAL).
     *
     * @param selectorExpression the selector
     * @return the number of topics removed
     */
    public int removeTopics(String selectorExpression) {
        final TopicSelector selector = parse(selectorExpression);
        synchronized (lock) {
            final List<StandInTopic> removed = new ArrayList<>();
            for (StandInTopic topic : topics.values()) {
                if (selector.selects(topic.getPath())) {
                    removed.add(topic);
                }
            }
            for (StandInTopic topic : removed) {
                topics.remove(topic.getPath());
                topic.markRemoved();
                for (StandInSession session : new ArrayList<>(topic.subscribers())) {
                    unsubscribe(session, topic, Topics.UnsubscribeReason.REMOVAL);
                }
                treeListeners.forEach(listener -> listener.topicRemoved(topic));
            }
            return removed.size();
        }
    }

    /**
     * Subscribes a session to the topics a selector selects, now and later.
     *
     * @param session the session
     * @param selector the selector
     */
    public void subscribe(StandInSession session, TopicSelector selector) {
        synchronized (lock) {
            session.attachment(Selections.class, s -> new Selections()).add(selector, true);
            for (StandInTopic topic : topics.values()) {
                final String seen = visiblePath(session, topic.getPath());
                if (seen != null && selector.selects(seen) && !topic.subscribers().contains(session)) {
                    subscribe(session, topic);
                }
            }
        }
    }

    /**
     * Unsubscribes a session from the topics a selector selects, now and later.
     *
     * @param session the session
     * @param selector the selector
     * @param reason the reason given to the client
     */
    public void unsubscribe(StandInSession session, TopicSelector selector, Topics.UnsubscribeReason reason) {
        synchronized (lock) {
            session.attachment(Selections.class, s -> new Selections()).add(selector, false);
            for (StandInTopic topic : topics.values()) {
                final String seen = visiblePath(session, topic.getPath());
                if (seen != null && selector.selects(seen) && topic.subscribers().contains(session)) {
                    unsubscribe(session, topic, reason);
                }
            }
        }
    }

    private void subscribe(StandInSession session, StandInTopic topic) {
        if (session.isClosed()) {
            return;
        }
        if (topic.getType() == TopicType.ROUTING) {
            routingSubscriber.accept(session, topic);
            return;
        }
        addSubscriber(session, topic, visiblePath(session, topic.getPath()), topic);
    }

    /**
     * Adds a subscriber to a topic and sends it NOTIFY_SUBSCRIPTION, then the value if there is one.
     *
     * @param session the session
     * @param topic the topic subscribed to
     * @param path the path at which the session sees the topic
     * @param source the topic whose specification and values the session is given: the topic
     *        itself, or the target of a routing topic
     */
    void addSubscriber(StandInSession session, StandInTopic topic, String path, StandInTopic source) {
        topic.subscribers().add(session);
        session.sendOneWay(
            StandardServices.NOTIFY_SUBSCRIPTION,
            new TopicSpecificationInfo(topic.getId(), path, source.getSpecification()));
        final IBytes value = source.getValue();
        if (value != null) {
            session.sendTopicValue(topic.getId(), value);
        }
    }

    /** @return the path at which a session sees a topic, or null if it does not see it */
    private String visiblePath(StandInSession session, String path) {
        return server.feature(AdministrationService.class).visiblePath(session, path);
    }

    private void unsubscribe(StandInSession session, StandInTopic topic, Topics.UnsubscribeReason reason) {
        topic.subscribers().remove(session);
        session.sendOneWay(
            StandardServices.NOTIFY_UNSUBSCRIPTION,
            new UnsubscriptionNotification(topic.getId(), reason));
    }

    /**
     * Sets a topic's value (unless it does not retain values) and sends it to the subscribers.
     *
     * @param topic the topic
     * @param value the serialised value
     */
    public void publish(StandInTopic topic, IBytes value) {
        synchronized (lock) {
            if (topic.isRemoved()) {
                return;
            }
            final IBytes previous = topic.getValue();
            topic.setValue(retainsValue(topic) ? value : null);
            final IBytes delta = server.feature(TopicUpdateService.class).deltaFor(topic, previous, value);
            for (StandInSession session : topic.subscribers()) {
                session.send(delta == null ?
                    new TopicValueMessage(topic.getId(), value) : TopicValueMessage.delta(topic.getId(), delta));
            }
            treeListeners.forEach(listener -> listener.valuePublished(topic, value));
        }
    }

    /**
     * @return whether a topic keeps its latest value (unless {@code DONT_RETAIN_VALUE})
     */
    static boolean retainsValue(StandInTopic topic) {
        return !"true".equals(topic.getSpecification().getProperties().get(TopicSpecification.DONT_RETAIN_VALUE));
    }

    private void set(StandInSession session, SetTopicRequest request) {
        synchronized (lock) {
            final StandInTopic topic =
                requireTopic(request.getPath(), request.getTopicType(), ErrorReasonException.INCOMPATIBLE_UPDATE);
            checkConstraint(session, topic, request.getConstraint());
            publish(topic, request.getValue());
        }
    }

    private AddTopicResult addAndSet(StandInSession session, AddAndSetTopicRequest request) {
        synchronized (lock) {
            checkConstraint(session, topics.get(request.getPath()), request.getConstraint());
            final AddTopicResult result = addTopic(request.getPath(), request.getTopicSpecification());
            publish(topics.get(request.getPath()), request.getValue());
            return result;
        }
    }

    /**
     * Checks an update constraint of an update by a session against a topic (null if there is none).
     *
     * @throws Dispatcher.Failure (UNSATISFIED_CONSTRAINT) if it is not satisfied
     */
    void checkConstraint(StandInSession session, StandInTopic topic, UpdateConstraint constraint) {
        if (!satisfies(session, topic, constraint)) {
            throw new Dispatcher.Failure(
                ErrorReasonException.UNSATISFIED_CONSTRAINT,
                "Constraint " + constraint + " not satisfied");
        }
    }

    private boolean satisfies(StandInSession session, StandInTopic topic, UpdateConstraint constraint) {
        if (constraint instanceof Unconstrained) {
            return true;
        }
        else if (constraint instanceof NoTopic) {
            return topic == null;
        }
        else if (constraint instanceof NoValue) {
            return topic != null && topic.getValue() == null;
        }
        else if (constraint instanceof BinaryValue) {
            return topic != null && topic.getValue() != null && Arrays.equals(
                topic.getValue().toByteArray(),
                IBytes.toByteArray(((BinaryValue) constraint).getBytes()));
        }
        else if (constraint instanceof Conjunction) {
            for (UpdateConstraint part : ((Conjunction) constraint).getConstraints()) {
                if (!satisfies(session, topic, part)) {
                    return false;
                }
            }
            return true;
        }
        return UpdateConstraints.satisfies(server, session, topic, constraint);
    }

    private FetchQueryResult fetch(FetchQuery query) {
        final TopicSelector selector = parse(query.getSelector());
        final List<StandInTopic> matches = new ArrayList<>();
        synchronized (lock) {
            final Map<String, Integer> branchCounts = new HashMap<>();
            for (StandInTopic topic : topics.values()) {
                if (selector.selects(topic.getPath()) &&
                    query.getTopicTypes().contains(topic.getType()) &&
                    inRange(topic.getPath(), query.getRange()) &&
                    withinDeepBranchLimit(topic.getPath(), query, branchCounts)) {
                    matches.add(topic);
                }
            }
        }

        final int limit = query.getLimit();
        final List<StandInTopic> selected = limit >= 0 ?
            matches.subList(0, Math.min(limit, matches.size())) :
            matches.subList(Math.max(0, matches.size() + limit), matches.size());
        boolean hasMore = selected.size() < matches.size();

        final List<Map<String, String>> properties = new ArrayList<>();
        final List<FetchTopicResult> results = new ArrayList<>();
        long size = 0;
        for (StandInTopic topic : selected) {
            final IBytes value = query.isWithValues() ? topic.getValue() : null;
            int propertiesIndex = 0;
            if (query.isWithProperties()) {
                final Map<String, String> topicProperties = topic.getSpecification().getProperties();
                propertiesIndex = properties.indexOf(topicProperties);
                if (propertiesIndex < 0) {
                    propertiesIndex = properties.size();
                    properties.add(topicProperties);
                    size += topicProperties.toString().length();
                }
            }
            size += topic.getPath().getBytes(StandardCharsets.UTF_8).length + 8 + (value == null ? 0 : value.length());
            if (size > query.getMaximumResultSize()) {
                hasMore = true;
                break;
            }
            results.add(new FetchTopicResult(topic.getPath(), topic.getType(), value, propertiesIndex));
        }
        return new FetchQueryResult(properties, results, hasMore);
    }

    private static boolean inRange(String path, FetchRange range) {
        final FetchRange.Limit from = range.from();
        final FetchRange.Limit to = range.to();
        if (from != null) {
            final int c = PATH_ORDER.compare(path, from.path());
            if (c < 0 || c == 0 && !from.includesPath()) {
                return false;
            }
        }
        if (to != null) {
            final int c = PATH_ORDER.compare(path, to.path());
            if (c > 0 || c == 0 && !to.includesPath()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Below the deep branch depth, at most the deep branch limit of topics per branch.
     */
    private static boolean withinDeepBranchLimit(String path, FetchQuery query, Map<String, Integer> branchCounts) {
        final String[] components = path.split("/");
        final int depth = query.getDeepBranchDepth();
        if (components.length <= depth) {
            return true;
        }
        final String branch = String.join("/", Arrays.copyOf(components, depth));
        final int count = branchCounts.merge(branch, 1, Integer::sum);
        return count <= query.getDeepBranchLimit();
    }
}
