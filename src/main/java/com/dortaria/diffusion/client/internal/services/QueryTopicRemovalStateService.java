/*
 * Answers server requests for the removal state of a topic id by asking the remote-server topic
 * routing and relaying its asynchronous result. Success responds with the routing's
 * TopicRemovalStateResponse; failure answers through callback.fail with an error reason and
 * message.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.routing.RemoteServerTopicRouting;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateRequest;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import net.jcip.annotations.Immutable;

/**
 * A service that handles requests to query the removal state of a particular
 * topic.
 *
 */
@Immutable
public final class QueryTopicRemovalStateService
    implements CommandService<
        TopicRemovalStateRequest,
        TopicRemovalStateResponse,
        InternalSession>  {

    private final RemoteServerTopicRouting theTopicRouting;

    /**
     * Constructor.
     *
     * @param topicRouting
     *            router
     */
    public QueryTopicRemovalStateService(RemoteServerTopicRouting topicRouting) {
        theTopicRouting = topicRouting;
    }

    @Override
    public void onRequest(
        InternalSession session,
        TopicRemovalStateRequest command,
        CommandService.ServiceCallback<TopicRemovalStateResponse> callback) {

        // The callback is answered when the routing's future completes, so onRequest returns
        // without waiting for the query.
        theTopicRouting.queryTopicRemovalState(
            command.getTopicId()).whenComplete((r, e) -> {
                if (e == null) {
                    callback.respond(r);
                }
                else {
                    // The exception is converted to a service error reason, and its message is
                    // sent alongside it.
                    callback.fail(
                        ErrorReasonException.serviceExceptionToErrorReason(e),
                        e.getMessage());
                }
            });
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
