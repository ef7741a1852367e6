// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: subscription control: subscribing and unsubscribing another session by id, or all the
// sessions a session filter selects.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelector;
import com.dortaria.diffusion.command.services.definition.StandardServices;

/**
 * Subscription control. SUBSCRIBE_CONTROL and UNSUBSCRIBE_CONTROL apply a selector to the
 * subscriptions of the session named by id (an unknown session fails with NO_SUCH_SESSION);
 * FILTER_SUBSCRIBE and FILTER_UNSUBSCRIBE apply it to every session the session filter selects and
 * answer with their number, or with the filter's parser errors. The work is done by
 * {@link TopicsService}, so the sessions are notified as if they had subscribed themselves; an
 * unsubscription gives the reason CONTROL.
 */
public final class SubscriptionControlService implements FeatureGroup {

    private StandInServer server;

    @Override
    public void register(StandInServer standInServer, Dispatcher dispatcher) {
        server = standInServer;
        dispatcher.register(StandardServices.SUBSCRIBE_CONTROL, (session, request, callback) -> {
            topics().subscribe(
                server.requireSession(request.getSessionId()),
                topics().parse(request.getSelectorExpression()));
            callback.respond(null);
        });
        dispatcher.register(StandardServices.UNSUBSCRIBE_CONTROL, (session, request, callback) -> {
            topics().unsubscribe(
                server.requireSession(request.getSessionId()),
                topics().parse(request.getSelectorExpression()),
                Topics.UnsubscribeReason.CONTROL);
            callback.respond(null);
        });
        dispatcher.register(StandardServices.FILTER_SUBSCRIBE, (session, request, callback) ->
            callback.respond(byFilter(request, true)));
        dispatcher.register(StandardServices.FILTER_UNSUBSCRIBE, (session, request, callback) ->
            callback.respond(byFilter(request, false)));
    }

    private TopicsService topics() {
        return server.feature(TopicsService.class);
    }

    private CountOrParserErrors byFilter(SessionFilterAndTopicSelector request, boolean subscribe) {
        final TopicSelector selector = topics().parse(request.getSelectorExpression());
        return SessionFilter.forEach(server, request.getSessionFilter(), target -> {
            if (subscribe) {
                topics().subscribe(target, selector);
            }
            else {
                topics().unsubscribe(target, selector, Topics.UnsubscribeReason.CONTROL);
            }
        });
    }
}
