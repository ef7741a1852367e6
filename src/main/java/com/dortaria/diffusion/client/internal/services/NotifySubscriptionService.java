package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;

import net.jcip.annotations.Immutable;

/**
 * A {@link CommandService} that handles subscription notifications from the
 * server. Responsible for passing the notification for a topic to the
 * session's {@link TopicRouting}.
 *
 */
@Immutable
public final class NotifySubscriptionService
    implements CommandService<TopicSpecificationInfo, Void, InternalSession> {

    private final TopicRouting topicRouting;

    /**
     * @param topicRouting the session's topic routing used to route
     *        subscription notifications
     */
    public NotifySubscriptionService(TopicRouting topicRouting) {
        this.topicRouting = topicRouting;
    }

    @Override
    public void onRequest(
            InternalSession session,
            TopicSpecificationInfo notification,
            CommandService.ServiceCallback<Void> callback) {

        // The server is answered with null before routing, so its reply does not wait on local
        // subscription handling.
        callback.respond(null);
        // Passes the topic id, path and specification so the routing can map the id to the topic.
        topicRouting.notifySubscription(
            notification.getTopicId(),
            notification.getPath(),
            notification.getSpecification());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
