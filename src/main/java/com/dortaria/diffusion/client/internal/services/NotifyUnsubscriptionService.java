package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.receiver.CommandService;

/**
 * A {@link com.dortaria.diffusion.command.receiver.CommandService} that
 * handles unsubscription notifications from the server. Responsible for
 * passing the notification for a topic to the session's
 * {@link TopicRouting}.
 */
public class NotifyUnsubscriptionService
        implements CommandService<UnsubscriptionNotification, Void,
        InternalSession> {

    private final TopicRouting topicRouting;

    /**
     * @param topicRouting the session's topic routing used to route
     *        unsubscription notifications
     */
    public NotifyUnsubscriptionService(TopicRouting topicRouting) {
        this.topicRouting = topicRouting;
    }

    @Override
    public void onRequest(
            InternalSession session,
            UnsubscriptionNotification notification,
            CommandService.ServiceCallback<Void> callback) {
        // Answered with null before routing, so the server's reply never waits on local
        // unsubscription handling.
        callback.respond(null);
        // The id identifies the topic and the reason is passed along to the routing with it.
        topicRouting.notifyUnsubscription(
            notification.getTopicId(),
            notification.getReason());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
