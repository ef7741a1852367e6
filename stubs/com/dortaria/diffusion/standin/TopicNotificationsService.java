// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: topic notifications: listeners selecting and deselecting topics, and the events (added,
// removed, selected, deselected; for topics and for their descendants) sent to them.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications.TopicNotificationListener.NotificationType;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.command.commands.control.topics.TopicDescendantEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationEvent;
import com.dortaria.diffusion.command.commands.control.topics.TopicNotificationSelection;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Topic notifications.
 * <p>
 * A client's listener is known by the conversation id its selections carry; it exists from its
 * first selection (TOPIC_NOTIFICATION_SELECTION or _DESELECTION) until TOPIC_NOTIFICATION_DEREGISTRATION
 * or the end of its session. Its selections work as a session's subscriptions do in
 * {@link TopicsService}: the latest selector that selects a path decides. For a listener a topic is
 * <em>selected</em>, a <em>descendant</em> (not selected, but below a selected path), or neither.
 * A change of selection sends DESELECTED for what a topic was and SELECTED for what it has become;
 * adding or removing a topic sends ADDED or REMOVED. Events about selected topics go as
 * TOPIC_NOTIFICATION_EVENTS (with the specification), about descendants as TOPIC_DESCENDANT_EVENTS.
 */
public final class TopicNotificationsService implements FeatureGroup, TopicsService.TopicTreeListener {

    private final Object lock = new Object();
    private StandInServer server;

    /** What a topic is for a listener. */
    private enum Relation {
        NONE, SELECTED, DESCENDANT
    }

    /** A listener of a session. Guarded by the lock. */
    private static final class Listener {
        private final ConversationId cid;
        private final TopicsService.Selections selections = new TopicsService.Selections();

        Listener(ConversationId cid) {
            this.cid = cid;
        }

        Relation relation(String path) {
            if (selections.selects(path)) {
                return Relation.SELECTED;
            }
            for (int slash = path.lastIndexOf('/'); slash > 0; slash = path.lastIndexOf('/', slash - 1)) {
                if (selections.selects(path.substring(0, slash))) {
                    return Relation.DESCENDANT;
                }
            }
            return Relation.NONE;
        }
    }

    @Override
    public void register(StandInServer standInServer, Dispatcher dispatcher) {
        server = standInServer;
        dispatcher.register(StandardServices.TOPIC_NOTIFICATION_SELECTION, (session, selection, callback) -> {
            select(session, selection, true);
            callback.respond(null);
        });
        dispatcher.register(StandardServices.TOPIC_NOTIFICATION_DESELECTION, (session, selection, callback) -> {
            select(session, selection, false);
            callback.respond(null);
        });
        dispatcher.register(StandardServices.TOPIC_NOTIFICATION_DEREGISTRATION, (session, cid, callback) -> {
            synchronized (lock) {
                listeners(session).remove(cid);
            }
            callback.respond(null);
        });
        server.feature(TopicsService.class).addTreeListener(this);
    }

    private static Map<ConversationId, Listener> listeners(StandInSession session) {
        return session.attachment(TopicNotificationsService.class, s -> new HashMap<>());
    }

    private void select(StandInSession session, TopicNotificationSelection selection, boolean select) {
        final TopicsService topicsService = server.feature(TopicsService.class);
        final TopicSelector selector = topicsService.parse(selection.getSelectorExpression());
        final List<StandInTopic> topics = topicsService.getTopics();
        synchronized (lock) {
            final Listener listener = listeners(session).computeIfAbsent(selection.getConversationId(), Listener::new);
            final List<Relation> before = new ArrayList<>();
            for (StandInTopic topic : topics) {
                before.add(listener.relation(topic.getPath()));
            }
            listener.selections.add(selector, select);
            for (int i = 0; i < topics.size(); i++) {
                final StandInTopic topic = topics.get(i);
                final Relation after = listener.relation(topic.getPath());
                if (after != before.get(i)) {
                    notify(session, listener, topic, before.get(i), NotificationType.DESELECTED);
                    notify(session, listener, topic, after, NotificationType.SELECTED);
                }
            }
        }
    }

    @Override
    public void topicAdded(StandInTopic topic) {
        notifyAll(topic, NotificationType.ADDED);
    }

    @Override
    public void topicRemoved(StandInTopic topic) {
        notifyAll(topic, NotificationType.REMOVED);
    }

    private void notifyAll(StandInTopic topic, NotificationType type) {
        synchronized (lock) {
            for (StandInSession session : server.getSessions()) {
                final Map<ConversationId, Listener> listeners = session.attachment(TopicNotificationsService.class);
                if (listeners != null) {
                    for (Listener listener : listeners.values()) {
                        notify(session, listener, topic, listener.relation(topic.getPath()), type);
                    }
                }
            }
        }
    }

    private static void notify(
        StandInSession session,
        Listener listener,
        StandInTopic topic,
        Relation relation,
        NotificationType type) {

        if (relation == Relation.SELECTED) {
            session.sendOneWay(
                StandardServices.TOPIC_NOTIFICATION_EVENTS,
                new TopicNotificationEvent(listener.cid, topic.getPath(), type, topic.getSpecification()));
        }
        else if (relation == Relation.DESCENDANT) {
            session.sendOneWay(
                StandardServices.TOPIC_DESCENDANT_EVENTS,
                new TopicDescendantEvent(listener.cid, topic.getPath(), type));
        }
    }
}
