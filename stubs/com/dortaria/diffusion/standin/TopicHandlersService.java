// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: handlers that sessions register for a branch of the topic tree: routing subscription
// handlers (subscriptions to routing topics) and missing-topic handlers.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionControlRequest;
import com.dortaria.diffusion.command.commands.control.subscription.RoutingSubscriptionResponse;
import com.dortaria.diffusion.command.commands.control.topics.MissingTopicRequest;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.TopicControlRegistrationRequest;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdGenerator;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Branch handlers.
 * <p>
 * TOPIC_CONTROL_REGISTRATION registers a session's handler, for the service its parameters name,
 * for a branch (a path and everything below it); requests for a path go to the handler of the
 * longest branch that holds it, the earliest registered first. The handler goes with
 * TOPIC_CONTROL_DEREGISTRATION or its session.
 * <p>
 * Routing: when {@link TopicsService} subscribes a session to a ROUTING topic, the branch's
 * ROUTING_SUBSCRIBE_CONTROL handler is asked (with a callback id) where to route it. Its answer,
 * ROUTING_SUBSCRIBE_CALLBACK with the callback id and a target path, subscribes the session to the
 * routing topic with the target's specification, and sends it the target's values under the routing
 * topic's id; the answer is true, or false if the target is missing or itself a routing topic. An
 * answer without a path defers the routing until a later answer.
 * <p>
 * Missing topics: before a subscription or fetch whose selector selects no topic is served, the
 * MISSING_TOPIC handler of the branch of the selector's path prefix is told; the request is served
 * once it has answered.
 */
public final class TopicHandlersService implements FeatureGroup, TopicsService.TopicTreeListener {

    private static final Logger LOG = LoggerFactory.getLogger(TopicHandlersService.class);

    private final Object lock = new Object();
    /** Guarded by the lock. */
    private final List<Handler> handlers = new ArrayList<>();
    /** Subscriptions to routing topics, waiting to be routed or routed. Guarded by the lock. */
    private final List<Route> routes = new ArrayList<>();
    private final ConversationIdGenerator callbackIds = new ConversationIdGenerator();
    private StandInServer server;

    /** A registered handler. */
    private static final class Handler {
        private final StandInSession session;
        private final TopicControlRegistrationParameters parameters;
        private final ConversationId cid;

        Handler(StandInSession session, TopicControlRegistrationRequest request) {
            this.session = session;
            this.parameters = request.getParameters();
            this.cid = request.getConversationID();
        }
    }

    /** A session's subscription to a routing topic; the target is null until it is routed. */
    private static final class Route {
        private final StandInSession session;
        private final StandInTopic routing;
        private final ConversationId callbackId;
        private StandInTopic target;

        Route(StandInSession session, StandInTopic routing, ConversationId callbackId) {
            this.session = session;
            this.routing = routing;
            this.callbackId = callbackId;
        }
    }

    @Override
    public void register(StandInServer standInServer, Dispatcher dispatcher) {
        server = standInServer;
        dispatcher.register(StandardServices.TOPIC_CONTROL_REGISTRATION, (session, request, callback) -> {
            synchronized (lock) {
                handlers.add(new Handler(session, request));
            }
            callback.respond(null);
        });
        dispatcher.register(StandardServices.TOPIC_CONTROL_DEREGISTRATION, (session, parameters, callback) -> {
            synchronized (lock) {
                handlers.removeIf(handler -> handler.session == session && handler.parameters.equals(parameters));
            }
            callback.respond(null);
        });
        dispatcher.register(StandardServices.ROUTING_SUBSCRIBE_CALLBACK, (session, response, callback) ->
            callback.respond(route(response)));
        final TopicsService topics = server.feature(TopicsService.class);
        topics.addTreeListener(this);
        topics.setRoutingSubscriber(this::subscribeToRoutingTopic);
        topics.setSelectorCheck(this::checkMissingTopic);
    }

    @Override
    public void sessionClosed(StandInSession session) {
        synchronized (lock) {
            handlers.removeIf(handler -> handler.session == session);
            routes.removeIf(route -> route.session == session);
        }
    }

    /**
     * @return the handler for a service whose branch holds a path, or null. Call with the lock.
     */
    private Handler handlerFor(ServiceDefinition<?, ?> service, String path) {
        Handler result = null;
        for (Handler handler : handlers) {
            final String branch = handler.parameters.getPath();
            if (handler.parameters.getServiceId() == service.getID() &&
                (path.equals(branch) || path.startsWith(branch + "/")) &&
                (result == null || branch.length() > result.parameters.getPath().length())) {
                result = handler;
            }
        }
        return result;
    }

    private void subscribeToRoutingTopic(StandInSession session, StandInTopic routing) {
        synchronized (lock) {
            // a route left from an earlier subscription that has since ended
            routes.removeIf(route -> route.session == session && route.routing == routing && route.target != null);
            if (routes.stream().anyMatch(route -> route.session == session && route.routing == routing)) {
                return;
            }
            final Handler handler = handlerFor(StandardServices.ROUTING_SUBSCRIBE_CONTROL, routing.getPath());
            if (handler == null) {
                LOG.debug("No routing subscription handler for {}", routing);
                return;
            }
            final Route route = new Route(session, routing, callbackIds.create());
            routes.add(route);
            handler.session.sendRequest(
                StandardServices.ROUTING_SUBSCRIBE_CONTROL,
                new RoutingSubscriptionControlRequest(
                    route.callbackId,
                    session.getSessionId(),
                    routing.getPath(),
                    handler.cid))
                .whenComplete((ignored, failure) -> {
                    if (failure != null) {
                        LOG.debug("Routing of {} for {} failed", routing, session, failure);
                        synchronized (lock) {
                            routes.remove(route);
                        }
                    }
                });
        }
    }

    private boolean route(RoutingSubscriptionResponse response) {
        final Route route;
        synchronized (lock) {
            route = routes.stream()
                .filter(r -> r.target == null && r.callbackId.equals(response.getConversationId()))
                .findFirst()
                .orElse(null);
        }
        if (route == null) {
            return false;
        }
        if (!response.isRouting()) {
            return true;
        }
        final StandInTopic target = server.feature(TopicsService.class).getTopic(response.getTargetTopicPath());
        synchronized (lock) {
            if (!routes.contains(route) || route.target != null) {
                return false;
            }
            if (target == null || target.getType() == TopicType.ROUTING ||
                route.routing.isRemoved() || route.session.isClosed()) {
                routes.remove(route);
                return false;
            }
            route.target = target;
            server.feature(TopicsService.class)
                .addSubscriber(route.session, route.routing, route.routing.getPath(), target);
            return true;
        }
    }

    @Override
    public void valuePublished(StandInTopic topic, IBytes value) {
        synchronized (lock) {
            for (Route route : routes) {
                if (route.target == topic && route.routing.getSubscribers().contains(route.session)) {
                    route.session.sendTopicValue(route.routing.getId(), value);
                }
            }
        }
    }

    @Override
    public void topicRemoved(StandInTopic topic) {
        synchronized (lock) {
            routes.removeIf(route -> route.routing == topic);
        }
    }

    private void checkMissingTopic(StandInSession session, TopicSelector selector, Runnable serve) {
        CompletableFuture<Boolean> notified = null;
        if (server.feature(TopicsService.class).getTopics().stream().noneMatch(t -> selector.selects(t.getPath()))) {
            notified = notifyMissingTopic(session.getSessionId(), selector);
        }
        if (notified == null) {
            serve.run();
            return;
        }
        notified.whenComplete((proceed, failure) -> serve.run());
    }

    /**
     * Tells the MISSING_TOPIC handler of the branch of a selector's path prefix that a session (of
     * this server or another) found no topic for the selector.
     *
     * @return completes with the handler's answer, or null if the branch has no handler
     */
    CompletableFuture<Boolean> notifyMissingTopic(InternalSessionId sessionId, TopicSelector selector) {
        final Handler handler;
        synchronized (lock) {
            handler = handlerFor(StandardServices.MISSING_TOPIC, selector.getPathPrefix());
        }
        return handler == null ? null : handler.session.sendRequest(
            StandardServices.MISSING_TOPIC,
            new MissingTopicRequest(sessionId, selector.getExpression(), handler.cid));
    }
}
