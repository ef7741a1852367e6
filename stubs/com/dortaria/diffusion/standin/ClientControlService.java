// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: control of other sessions: close, conflation, roles and properties by session id or by
// session filter, session properties listeners, queue threshold events and session fetch.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.SessionPropertiesListener;
import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.MessageQueuePolicyImpl;
import com.dortaria.diffusion.command.commands.control.client.QueueEvent;
import com.dortaria.diffusion.command.commands.control.client.QueueEventRequest;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEvent;
import com.dortaria.diffusion.command.commands.control.client.SessionPropertiesEventBatch;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult.SessionInfo;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Control of other sessions.
 * <p>
 * A session is selected by id (unknown: NO_SUCH_SESSION) or by a {@link SessionFilter} (a filter
 * that does not parse is answered with its error reports). Closing aborts the session with
 * CLOSED_BY_CONTROLLER. Conflation is a flag per session, reported in queue events. Roles are the
 * {@code $Roles} property, in the library's roles string form. Only user properties can be set or
 * removed; fixed ({@code $}) properties are the server's.
 * <p>
 * Session properties listeners are told, in one batch, of every open session when they register,
 * then of each session that opens, each change to the properties they asked for, and each close.
 * Property names in a request may include {@code *F} (all fixed) and {@code *U} (all user).
 * Changes and listener events happen under one lock, so listeners see them in order.
 * <p>
 * Queue events: with {@link #queueThresholds thresholds} set, a session whose outbound queue grows
 * to the upper threshold, and later shrinks to the lower one, is reported to every registered
 * queue event handler.
 */
public final class ClientControlService implements FeatureGroup {

    private static final Logger LOG = LoggerFactory.getLogger(ClientControlService.class);

    private final Object lock = new Object();
    /** Listener registrations: session, then its conversations and required properties. Guarded by lock. */
    private final Map<StandInSession, Map<ConversationId, Set<String>>> listeners = new LinkedHashMap<>();
    private final Map<StandInSession, ConversationId> queueHandlers = new ConcurrentHashMap<>();
    private StandInServer server;
    private volatile int upperThreshold;
    private volatile int lowerThreshold;

    /** Per-session state. */
    private static final class Control {
        private volatile boolean conflated;
        /** Whether listeners have been told the session is open. Guarded by the service's lock. */
        private boolean opened;
        /** Guarded by this. */
        private boolean aboveUpperThreshold;
    }

    /**
     * Sets the outbound queue thresholds of every session. 0 (the default) sends no queue events.
     *
     * @param upper the number of queued messages that crosses the upper threshold
     * @param lower the number of queued messages, at or below which a session above the upper
     *        threshold crosses the lower threshold
     * @return this
     */
    public ClientControlService queueThresholds(int upper, int lower) {
        if (upper < 0 || lower < 0 || upper > 0 && lower >= upper) {
            throw new IllegalArgumentException("Bad thresholds " + upper + ", " + lower);
        }
        lowerThreshold = lower;
        upperThreshold = upper;
        return this;
    }

    /**
     * @param session a session
     * @return the session's roles, from its {@code $Roles} property
     */
    public static Set<String> roles(StandInSession session) {
        final String roles = session.getProperties().get(Session.ROLES);
        return roles == null ? Collections.emptySet() : PropertyUtils.stringToSet(roles);
    }

    @Override
    public void register(StandInServer standInServer, Dispatcher dispatcher) {
        server = standInServer;
        dispatcher.register(StandardServices.CLOSE_CLIENT, (session, request, callback) -> {
            final StandInSession target = server.requireSession(request.getSessionId());
            callback.respond(null);
            target.abort(CloseReason.CLOSED_BY_CONTROLLER);
        });
        dispatcher.register(StandardServices.CLOSE_CLIENT_FILTER, (session, filter, callback) ->
            callback.respond(SessionFilter.forEach(
                server, filter, target -> target.abort(CloseReason.CLOSED_BY_CONTROLLER))));
        dispatcher.register(StandardServices.SET_CLIENT_CONFLATION, (session, request, callback) -> {
            control(server.requireSession(request.getSessionId())).conflated = request.getConflate();
            callback.respond(null);
        });
        dispatcher.register(StandardServices.SET_CLIENT_CONFLATION_FILTER, (session, request, callback) ->
            callback.respond(SessionFilter.forEach(
                server, request.getFilter(), target -> control(target).conflated = request.getConflate())));
        dispatcher.register(StandardServices.CHANGE_AUTHORISATION_ROLES, (session, request, callback) -> {
            changeRoles(
                server.requireSession(request.getSessionId()), request.getRolesToRemove(), request.getRolesToAdd());
            callback.respond(null);
        });
        dispatcher.register(StandardServices.CHANGE_AUTHORISATION_ROLES_FILTER, (session, request, callback) ->
            callback.respond(SessionFilter.forEach(
                server,
                request.getFilter(),
                target -> changeRoles(target, request.getRolesToRemove(), request.getRolesToAdd()))));
        dispatcher.register(StandardServices.GET_SESSION_PROPERTIES, (session, request, callback) -> {
            final StandInSession target = server.getSession(request.getSessionId());
            callback.respond(target == null ?
                GetSessionPropertiesResult.NO_SUCH_SESSION :
                GetSessionPropertiesResult.createResult(select(target.getProperties(), request.getRequiredProperties())));
        });
        dispatcher.register(StandardServices.SET_SESSION_PROPERTIES, (session, request, callback) -> {
            checkUserProperties(request.getOverwriteProperties().keySet(), request.getRemoveProperties());
            callback.respond(setProperties(
                server.requireSession(request.getSessionId()),
                request.getOverwriteProperties(),
                request.getRemoveProperties()));
        });
        dispatcher.register(StandardServices.SET_SESSION_PROPERTIES_FILTER, (session, request, callback) -> {
            checkUserProperties(request.getOverwriteProperties().keySet(), request.getRemoveProperties());
            callback.respond(SessionFilter.forEach(
                server,
                request.getFilter(),
                target -> setProperties(target, request.getOverwriteProperties(), request.getRemoveProperties())));
        });
        dispatcher.register(StandardServices.SESSION_PROPERTIES_REGISTRATION_2, (session, request, callback) -> {
            synchronized (lock) {
                if (request.getRequestedProperties() == null) {
                    final Map<ConversationId, Set<String>> registrations = listeners.get(session);
                    if (registrations != null) {
                        registrations.remove(request.getConversationID());
                    }
                    callback.respond(null);
                    return;
                }
                listeners.computeIfAbsent(session, s -> new LinkedHashMap<>())
                    .put(request.getConversationID(), request.getRequestedProperties());
                callback.respond(null);
                final List<SessionPropertiesEvent> events = new ArrayList<>();
                for (StandInSession open : server.getSessions()) {
                    if (!control(open).opened) {
                        continue;
                    }
                    events.add(SessionPropertiesEvent.createOpenEvent(
                        open.getSessionId(),
                        select(open.getProperties(), request.getRequestedProperties())));
                }
                notify(session, request.getConversationID(), events);
            }
        });
        dispatcher.register(StandardServices.SERVER_CONTROL_REGISTRATION, (session, request, callback) -> {
            checkQueueEventHandler(request.getParameters().getServiceId());
            queueHandlers.put(session, request.getConversationID());
            callback.respond(null);
        });
        dispatcher.register(StandardServices.SERVER_CONTROL_DEREGISTRATION, (session, parameters, callback) -> {
            checkQueueEventHandler(parameters.getServiceId());
            queueHandlers.remove(session);
            callback.respond(null);
        });
        dispatcher.register(StandardServices.SESSION_FETCH, (session, query, callback) ->
            callback.respond(fetch(query)));
    }

    @Override
    public void sessionOpened(StandInSession session) {
        session.setOutboundSizeListener(size -> queueSizeChanged(session, size));
        synchronized (lock) {
            if (session.isClosed()) {
                return;
            }
            control(session).opened = true;
            forEachListener((listener, cid, required) -> notify(listener, cid, Collections.singletonList(
                SessionPropertiesEvent.createOpenEvent(session.getSessionId(), select(session.getProperties(), required)))));
        }
    }

    @Override
    public void sessionClosed(StandInSession session) {
        queueHandlers.remove(session);
        synchronized (lock) {
            listeners.remove(session);
            if (!control(session).opened) {
                return;
            }
            forEachListener((listener, cid, required) -> notify(listener, cid, Collections.singletonList(
                SessionPropertiesEvent.createCloseEvent(
                    session.getSessionId(),
                    session.getCloseReason(),
                    select(session.getProperties(), required)))));
        }
    }

    private static Control control(StandInSession session) {
        return session.attachment(Control.class, s -> new Control());
    }

    private static void checkQueueEventHandler(int serviceId) {
        if (serviceId != StandardServices.QUEUE_EVENT_HANDLER.getID()) {
            throw new Dispatcher.Failure(ErrorReason.UNSUPPORTED, "No server control handler for service " + serviceId);
        }
    }

    private static void checkUserProperties(Collection<String> overwrite, Collection<String> remove) {
        for (String key : overwrite) {
            checkUserProperty(key);
        }
        for (String key : remove) {
            checkUserProperty(key);
        }
    }

    private static void checkUserProperty(String key) {
        if (key.isEmpty() || PropertyUtils.isFixedSessionProperty(key)) {
            throw new Dispatcher.Failure(ErrorReason.INVALID_DATA, "Property '" + key + "' cannot be set");
        }
    }

    private void changeRoles(StandInSession session, Set<String> remove, Set<String> add) {
        synchronized (lock) {
            final Map<String, String> before = new HashMap<>(session.getProperties());
            final Set<String> roles = new HashSet<>(roles(session));
            roles.removeAll(remove);
            roles.addAll(add);
            session.getProperties().put(Session.ROLES, PropertyUtils.setToString(roles));
            changed(session, before);
        }
    }

    /**
     * @return the previous values of the properties that changed, and the names of those added
     */
    private SetSessionPropertiesResult setProperties(
        StandInSession session,
        Map<String, String> overwrite,
        List<String> remove) {

        synchronized (lock) {
            final Map<String, String> properties = session.getProperties();
            final Map<String, String> before = new HashMap<>(properties);
            final Map<String, String> changed = new HashMap<>();
            final List<String> added = new ArrayList<>();
            for (Map.Entry<String, String> entry : overwrite.entrySet()) {
                final String old = properties.put(entry.getKey(), entry.getValue());
                if (old == null) {
                    added.add(entry.getKey());
                }
                else if (!old.equals(entry.getValue())) {
                    changed.put(entry.getKey(), old);
                }
            }
            for (String key : remove) {
                final String old = properties.remove(key);
                if (old != null) {
                    changed.put(key, old);
                }
            }
            changed(session, before);
            return SetSessionPropertiesResult.createResult(changed, added);
        }
    }

    /**
     * Tells the listeners of properties that another group changed (for example the principal).
     */
    void propertiesChanged(StandInSession session, Map<String, String> before) {
        synchronized (lock) {
            changed(session, before);
        }
    }

    /**
     * Tells the listeners whose properties changed, once they have been told the session is open.
     * Called under the lock.
     */
    private void changed(StandInSession session, Map<String, String> before) {
        if (!control(session).opened) {
            return;
        }
        forEachListener((listener, cid, required) -> {
            final Map<String, String> oldSelection = select(before, required);
            final Map<String, String> newSelection = select(session.getProperties(), required);
            if (oldSelection.equals(newSelection)) {
                return;
            }
            final Map<String, String> previous = new HashMap<>();
            for (String key : oldSelection.keySet()) {
                if (!oldSelection.get(key).equals(newSelection.get(key))) {
                    previous.put(key, oldSelection.get(key));
                }
            }
            for (String key : newSelection.keySet()) {
                if (!oldSelection.containsKey(key)) {
                    previous.put(key, null);
                }
            }
            notify(listener, cid, Collections.singletonList(SessionPropertiesEvent.createUpdateEvent(
                session.getSessionId(),
                SessionPropertiesListener.EventType.UPDATED,
                previous,
                newSelection)));
        });
    }

    /** A listener registration. */
    @FunctionalInterface
    private interface ListenerAction {
        void apply(StandInSession listener, ConversationId cid, Set<String> required);
    }

    private void forEachListener(ListenerAction action) {
        for (Map.Entry<StandInSession, Map<ConversationId, Set<String>>> entry : listeners.entrySet()) {
            for (Map.Entry<ConversationId, Set<String>> registration : entry.getValue().entrySet()) {
                action.apply(entry.getKey(), registration.getKey(), registration.getValue());
            }
        }
    }

    private static void notify(StandInSession listener, ConversationId cid, List<SessionPropertiesEvent> events) {
        final SessionPropertiesEventBatch batch = new SessionPropertiesEventBatch(events);
        batch.setContext(cid);
        listener.sendRequest(StandardServices.SESSION_PROPERTIES_EVENT_2, batch).whenComplete((response, failure) -> {
            if (failure != null) {
                LOG.debug("{} did not take session properties events: {}", listener, failure.toString());
            }
        });
    }

    /**
     * The properties named, where {@code *F} names every fixed property and {@code *U} every user
     * property.
     */
    static Map<String, String> select(Map<String, String> properties, Collection<String> required) {
        final boolean allFixed = required.contains(Session.ALL_FIXED_PROPERTIES);
        final boolean allUser = required.contains(Session.ALL_USER_PROPERTIES);
        final Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            final boolean fixed = PropertyUtils.isFixedSessionProperty(entry.getKey());
            if (required.contains(entry.getKey()) || (fixed ? allFixed : allUser)) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Called with a session's outbound queue size each time it changes.
     */
    private void queueSizeChanged(StandInSession session, int size) {
        final int upper = upperThreshold;
        if (upper == 0) {
            return;
        }
        final Control control = control(session);
        final QueueEvent event;
        synchronized (control) {
            if (!control.aboveUpperThreshold && size >= upper) {
                control.aboveUpperThreshold = true;
                event = QueueEvent.UPPER_THRESHOLD_CROSSED;
            }
            else if (control.aboveUpperThreshold && size <= lowerThreshold) {
                control.aboveUpperThreshold = false;
                event = QueueEvent.LOWER_THRESHOLD_CROSSED;
            }
            else {
                return;
            }
            try {
                // one thread sends the events, in the order of the crossings
                server.getScheduler().execute(() -> queueEvent(session, event));
            }
            catch (RejectedExecutionException e) {
                LOG.debug("Server closed: no queue event for {}", session);
            }
        }
    }

    private void queueEvent(StandInSession session, QueueEvent event) {
        final MessageQueuePolicy policy =
            control(session).conflated ? MessageQueuePolicyImpl.conflated() : MessageQueuePolicyImpl.unconflated();
        for (Map.Entry<StandInSession, ConversationId> handler : queueHandlers.entrySet()) {
            handler.getKey().sendRequest(
                StandardServices.QUEUE_EVENT_HANDLER,
                new QueueEventRequest(event, session.getSessionId(), policy, handler.getValue()))
                .whenComplete((response, failure) -> {
                    if (failure != null) {
                        LOG.debug("{} did not take a queue event: {}", handler.getKey(), failure.toString());
                    }
                });
        }
    }

    private SessionFetchQueryResult fetch(SessionFetchQuery query) {
        final SessionFilter filter;
        try {
            filter = SessionFilter.parse(query.getFilter());
        }
        catch (SessionFilter.InvalidFilterException e) {
            return new SessionFetchQueryResult(e.getErrorReports());
        }
        final List<StandInSession> selected = new ArrayList<>();
        for (StandInSession session : server.getSessions()) {
            final Instant start = Instant.ofEpochMilli(startTime(session));
            if (!start.isBefore(query.getFrom()) && !start.isAfter(query.getTo()) && filter.matches(session)) {
                selected.add(session);
            }
        }
        selected.sort(Comparator
            .comparingLong(ClientControlService::startTime)
            .thenComparingLong(s -> s.getSessionId().getValue()));
        final List<SessionInfo> sessions = new ArrayList<>();
        for (StandInSession session : selected) {
            final Set<String> requested = query.getRequestedProperties();
            sessions.add(new SessionInfo(
                startTime(session),
                requested == null ? new HashMap<>(session.getProperties()) : select(session.getProperties(), requested)));
        }
        return new SessionFetchQueryResult.Merger(query).finalise(
            SessionFetchQueryResult.EMPTY_SESSION_FETCH_RESULT,
            query.constrainedResult(sessions, selected.size()));
    }

    private static long startTime(StandInSession session) {
        return Long.parseLong(Objects.requireNonNull(session.getProperties().get(Session.START_TIME)));
    }
}
