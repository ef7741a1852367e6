// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: the topic services that servers use between themselves: topic details level, missing
// topics propagated from another server, and the topic removal states of remote-server sessions.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateRequest;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.services.definition.StandardServices;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Topic services used between servers.
 * <p>
 * SET_TOPIC_DETAILS_LEVEL (sent before protocol 19) is recorded for the session; the stand-in
 * always sends full topic details. MISSING_TOPIC_PROPAGATION passes a missing topic of a session of
 * another server to the MISSING_TOPIC handler of the selector's branch
 * ({@link TopicHandlersService}), and answers its answer, or false if the branch has none.
 * <p>
 * Topic removal states: {@link #queryTopicRemovalState} sends QUERY_TOPIC_REMOVAL_STATE to a
 * (remote-server) session for a topic it is subscribed to, and keeps whether the removal is
 * satisfied; NOTIFY_TOPIC_REMOVAL_STATE_CHANGE from the session changes it later.
 */
public final class InternalTopicsService implements FeatureGroup {

    private StandInServer server;

    /** Per-session state. */
    private static final class State {
        private volatile boolean fullTopicDetails;
        /** Whether the removal is satisfied, by topic id. */
        private final Map<Integer, Boolean> removalSatisfied = new ConcurrentHashMap<>();
    }

    @Override
    public void register(StandInServer standInServer, Dispatcher dispatcher) {
        server = standInServer;
        dispatcher.register(StandardServices.SET_TOPIC_DETAILS_LEVEL, (session, level, callback) -> {
            state(session).fullTopicDetails = true;
            callback.respond(null);
        });
        dispatcher.register(StandardServices.MISSING_TOPIC_PROPAGATION, (session, request, callback) -> {
            final CompletableFuture<Boolean> answer = server.feature(TopicHandlersService.class).notifyMissingTopic(
                request.getSessionId(),
                server.feature(TopicsService.class).parse(request.getSelectorExpression()));
            if (answer == null) {
                callback.respond(false);
            }
            else {
                answer.whenComplete((proceed, failure) -> callback.respond(Boolean.TRUE.equals(proceed)));
            }
        });
        dispatcher.register(StandardServices.NOTIFY_TOPIC_REMOVAL_STATE_CHANGE, (session, event, callback) -> {
            state(session).removalSatisfied.put(event.getTopicId(), event.isSatisfied());
            callback.respond(null);
        });
    }

    private static State state(StandInSession session) {
        return session.attachment(State.class, s -> new State());
    }

    /**
     * @param session a session
     * @return whether the session has asked for full topic details
     */
    public boolean hasFullTopicDetails(StandInSession session) {
        final State state = session.attachment(State.class);
        return state != null && state.fullTopicDetails;
    }

    /**
     * Asks a session for the removal state of a topic, and keeps whether it is satisfied.
     *
     * @param session the session
     * @param path the topic path
     * @return completes with the session's answer
     * @throws IllegalArgumentException if there is no such topic
     */
    public CompletableFuture<TopicRemovalStateResponse> queryTopicRemovalState(StandInSession session, String path) {
        final StandInTopic topic = server.feature(TopicsService.class).getTopic(path);
        if (topic == null) {
            throw new IllegalArgumentException("No topic " + path);
        }
        return session
            .sendRequest(StandardServices.QUERY_TOPIC_REMOVAL_STATE, new TopicRemovalStateRequest(topic.getId()))
            .thenApply(response -> {
                state(session).removalSatisfied.put(topic.getId(), response.isSatisfied());
                return response;
            });
    }

    /**
     * @param session a session
     * @param path a topic path
     * @return whether the removal of the topic is satisfied for the session, or null if it has not
     *         said
     */
    public Boolean isTopicRemovalSatisfied(StandInSession session, String path) {
        final StandInTopic topic = server.feature(TopicsService.class).getTopic(path);
        final State state = session.attachment(State.class);
        return topic == null || state == null ? null : state.removalSatisfied.get(topic.getId());
    }
}
