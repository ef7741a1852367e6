// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: request-response messaging: request handlers for paths, requests to a path, to a session
// and to the sessions matching a session filter.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientForwardSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationParameters;
import com.dortaria.diffusion.control.registration.MessageReceiverControlRegistrationRequest;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Request-response messaging.
 * <p>
 * A request handler is registered by a session for a path (MESSAGING_RECEIVER_CONTROL_REGISTRATION,
 * with the conversation id that the session's later requests must carry) and removed by
 * deregistration or when its session closes. A request to a path (MESSAGING_SEND) goes to the
 * earliest registered handler for exactly that path, as MESSAGING_RECEIVER_CLIENT with the
 * requester's id and the session properties the handler asked for; with no handler it fails with
 * UNHANDLED_MESSAGE. A request to a session (MESSAGING_RECEIVER_SERVER) is forwarded to that
 * session as MESSAGING_SEND, which the client serves with its request streams; an unknown session
 * fails with NO_SUCH_SESSION. The reply or error of the receiving session is passed back to the
 * requester. A request to a session filter (MESSAGING_FILTER_SENDER) is answered with the number of
 * sessions the filter selects (or the parser's error) and forwarded to each of them as
 * MESSAGING_SEND; each reply or error is then sent to the requester as a FILTER_RESPONSE carrying
 * the request's conversation id.
 */
public final class MessagingService implements FeatureGroup {

    private final Object lock = new Object();
    /** The handlers for each path, earliest first. Guarded by the lock. */
    private final Map<String, List<Handler>> handlers = new HashMap<>();
    private StandInServer server;

    /** A registered request handler. */
    private static final class Handler {
        private final StandInSession session;
        private final MessageReceiverControlRegistrationParameters parameters;
        private final ConversationId cid;

        Handler(StandInSession session, MessageReceiverControlRegistrationRequest request) {
            this.session = session;
            this.parameters = request.getParameters();
            this.cid = request.getConversationID();
        }
    }

    @Override
    public void register(StandInServer standInServer, Dispatcher dispatcher) {
        server = standInServer;
        dispatcher.register(StandardServices.MESSAGING_RECEIVER_CONTROL_REGISTRATION, (session, request, callback) -> {
            addHandler(session, request);
            callback.respond(null);
        });
        dispatcher.register(StandardServices.MESSAGING_RECEIVER_CONTROL_DEREGISTRATION, (session, parameters, callback) -> {
            removeHandler(session, parameters);
            callback.respond(null);
        });
        dispatcher.register(StandardServices.MESSAGING_SEND, this::sendToPath);
        dispatcher.register(StandardServices.MESSAGING_RECEIVER_SERVER, (session, request, callback) ->
            sendToSession(request, callback));
        dispatcher.register(StandardServices.MESSAGING_FILTER_SENDER, this::sendToFilter);
    }

    @Override
    public void sessionClosed(StandInSession session) {
        synchronized (lock) {
            handlers.values().removeIf(list -> {
                list.removeIf(handler -> handler.session == session);
                return list.isEmpty();
            });
        }
    }

    private void addHandler(StandInSession session, MessageReceiverControlRegistrationRequest request) {
        synchronized (lock) {
            handlers.computeIfAbsent(request.getParameters().getTopicPath(), path -> new ArrayList<>())
                .add(new Handler(session, request));
        }
    }

    private void removeHandler(StandInSession session, MessageReceiverControlRegistrationParameters parameters) {
        synchronized (lock) {
            final List<Handler> list = handlers.get(parameters.getTopicPath());
            if (list != null) {
                list.removeIf(handler -> handler.session == session && handler.parameters.equals(parameters));
                if (list.isEmpty()) {
                    handlers.remove(parameters.getTopicPath());
                }
            }
        }
    }

    private void sendToPath(
        StandInSession sender,
        MessagingSendRequest request,
        CommandService.ServiceCallback<MessagingResponse> callback) {

        final Handler handler;
        synchronized (lock) {
            final List<Handler> list = handlers.get(request.getPath());
            handler = list == null ? null : list.get(0);
        }
        if (handler == null) {
            throw new Dispatcher.Failure(
                ErrorReason.UNHANDLED_MESSAGE,
                "No request handler is registered for path '" + request.getPath() + "'");
        }
        final MessagingClientForwardSendRequest forward = new MessagingClientForwardSendRequest(
            sender.getSessionId(),
            request.getPath(),
            request.getDataType(),
            request.getRequest(),
            ClientControlService.select(sender.getProperties(), handler.parameters.getPropertyKeys()));
        forward.setContext(handler.cid);
        relay(
            handler.session.sendRequest(StandardServices.MESSAGING_RECEIVER_CLIENT, forward),
            callback,
            ErrorReason.UNHANDLED_MESSAGE);
    }

    private void sendToSession(
        MessagingClientSendRequest request,
        CommandService.ServiceCallback<MessagingResponse> callback) {

        final StandInSession target = server.requireSession(request.getSessionId());
        relay(
            target.sendRequest(StandardServices.MESSAGING_SEND, request.asMessagingSendRequest()),
            callback,
            ErrorReason.NO_SUCH_SESSION);
    }

    private void sendToFilter(
        StandInSession sender,
        MessagingClientFilterSendRequest request,
        CommandService.ServiceCallback<CountOrParserErrors> callback) {

        final List<StandInSession> targets = new ArrayList<>();
        callback.respond(SessionFilter.forEach(server, request.getFilter(), targets::add));
        final MessagingSendRequest forward =
            new MessagingSendRequest(request.getPath(), request.getDataType(), request.getRequest());
        for (StandInSession target : targets) {
            target.sendRequest(StandardServices.MESSAGING_SEND, forward).whenComplete((response, failure) ->
                sender.sendOneWay(
                    StandardServices.FILTER_RESPONSE,
                    failure == null ?
                        new FilterResponse(request.getConversationId(), target.getSessionId(), response) :
                        new FilterResponse(
                            request.getConversationId(),
                            target.getSessionId(),
                            reason(failure, ErrorReason.NO_SUCH_SESSION))));
        }
    }

    /**
     * Passes the receiving session's reply or error back to the requester; if the receiving session
     * closed first, fails with the given reason.
     */
    static <R> void relay(
        CompletableFuture<R> reply,
        CommandService.ServiceCallback<R> callback,
        ErrorReason ifClosed) {

        reply.whenComplete((response, failure) -> {
            if (failure == null) {
                callback.respond(response);
            }
            else {
                final ErrorReason reason = reason(failure, ifClosed);
                callback.fail(reason, reason.getDescription());
            }
        });
    }

    private static ErrorReason reason(Throwable failure, ErrorReason ifClosed) {
        if (failure instanceof ErrorReasonException) {
            return ((ErrorReasonException) failure).getErrorReason();
        }
        return new ErrorReason(ifClosed.getReasonCode(), "The receiving session closed: " + failure.getMessage());
    }
}
