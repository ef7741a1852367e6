package com.dortaria.diffusion.v4.services;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.sender.AbstractServiceReference;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.ResponseHandler;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.timeout.Cancellable;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

import net.jcip.annotations.Immutable;

/**
 * A reference to a service of the server. Each request is sent as a new conversation of the
 * session, which the response or error from the server completes.
 *
 * @param <C> the request type
 * @param <R> the response type
 * @param <S> the type of the sender of requests
 */
@Immutable
public final class ServiceReferenceImpl<C, R, S extends Sender> extends AbstractServiceReference<C, R> {
    private final ServiceDefinition<C, R> definition;
    private final Serialiser<C> commandSerialiser;
    private final Serialiser<R> responseSerialiser;
    private final InternalSession session;
    private final S sender;

    /**
     * Constructor.
     *
     * @param definition the service
     * @param commandSerialiser the serialiser for requests
     * @param responseSerialiser the serialiser for responses
     * @param session the session whose conversations carry the requests
     * @param sender the sender of requests
     */
    public ServiceReferenceImpl(
        ServiceDefinition<C, R> definition,
        Serialiser<C> commandSerialiser,
        Serialiser<R> responseSerialiser,
        InternalSession session,
        S sender) {
        this.definition = definition;
        this.commandSerialiser = commandSerialiser;
        this.responseSerialiser = responseSerialiser;
        this.session = session;
        this.sender = sender;
    }

    @Override
    public Cancellable sendCommand(C request, ReferenceCallback<R> callback) {
        // The handler is registered before the request is sent, so a response that arrives at once
        // still finds its conversation.
        final ConversationSet conversations = session.getConversations();
        final ConversationId cid = conversations.newConversation(new ResponseHandler() {
            @Override
            public boolean onResponse(ConversationId id, Object response) {
                final R result;
                try {
                    // The conversation must deliver responses as an InputStream; any other object
                    // fails the cast.
                    result = responseSerialiser.read((InputStream) response);
                }
                catch (IOException e) {
                    // An unreadable response fails the callback. The handler returns true on both
                    // paths.
                    callback.onFailure(e);
                    return true;
                }
                callback.onResponse(result);
                return true;
            }

            @Override
            public void onDiscard(ConversationId id, Throwable reason) {
                callback.onFailure(reason);
            }
        });

        try {
            sender.send(ServiceMessage.createRequest(definition.getID(), cid.getId(), commandSerialiser, request));
        }
        catch (RuntimeException e) {
            // The request could not be sent, so no response will end the conversation
            conversations.discard(cid, e);
        }

        // Cancelling discards the conversation with a CancellationException as the reason.
        return () -> conversations.discard(cid, new CancellationException("Request cancelled"));
    }

    @Override
    public CompletableFuture<R> sendCommand(C request, UnaryOperator<Throwable> errorTranslation) {
        final CompletableFuture<R> result = new WaitProtectedCompletableFuture<>();
        final Cancellable cancellable = sendCommand(request, new ReferenceCallback<R>() {
            @Override
            public void onResponse(R response) {
                result.complete(response);
            }

            @Override
            public void onFailure(Throwable error) {
                // Every failure, including a discard reason or an unreadable response, passes
                // through errorTranslation before it completes the future.
                result.completeExceptionally(errorTranslation.apply(error));
            }
        });

        // Cancelling the future ends the conversation
        result.whenComplete((response, failure) -> {
            // Only cancellation ends the conversation here, since normal and exceptional
            // completion already came from it. A failure reported after cancel cannot change the
            // future, which is already complete.
            if (result.isCancelled()) {
                cancellable.cancel();
            }
        });
        return result;
    }

    @Override
    public String toString() {
        return "ServiceReference[" + definition + "]";
    }
}
