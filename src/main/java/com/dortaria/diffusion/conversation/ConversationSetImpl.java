/*
 * Tracks pending conversations keyed by ConversationId, routes each response to its handler, and
 * removes the entry once the handler reports completion or the conversation is discarded. Each
 * Conversation guards its own state with its monitor. A response reserves the conversation while
 * the handler runs, and a discard made from inside that handler is deferred until it returns.
 * discardAll records a set-wide reason, so a conversation opened after it is discarded as soon as
 * it is registered.
 */
package com.dortaria.diffusion.conversation;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
* A set of concurrent conversations.
*/
@ThreadSafe
final class ConversationSetImpl implements ConversationSet {

    private static final Logger LOG = I18nLogger.getLogger(ConversationSetImpl.class);
    /**
     * Set numbers start at 1 and appear only in toString.
     */
    private static final AtomicLong NEXT_SET_ID = new AtomicLong();

    private final long conversationSetID;
    private final ConversationIdGenerator idGenerator;
    private final ConcurrentMap<ConversationId, Conversation> byID =
        new ConcurrentHashMap<>(16, 0.75f, 1 /*concurrency*/);
    /**
     * Non-null once discardAll has run; the first reason is kept.
     */
    private final AtomicReference<Throwable> setDiscardReason = new AtomicReference<>();

    /**
     * Package constructor.
     * @param idGenerator the converstation ID generator to use.
     */
    ConversationSetImpl(ConversationIdGenerator idGenerator) {
        this.conversationSetID = NEXT_SET_ID.incrementAndGet();
        this.idGenerator = idGenerator;
    }

    @Override
    public ConversationId newConversation(ResponseHandler messageHandler) {
        return newConversation(cid -> { /* no-op */ }, messageHandler);
    }

    @Override
    public ConversationId newConversation(Consumer<ConversationId> onOpen, ResponseHandler messageHandler) {
        // May throw ConversationIdsExhausted before any entry is added to the map.
        final ConversationId id = idGenerator.create();

        final Conversation ch = new Conversation(messageHandler);
        // Because the entry is registered before onOpen runs, a response that arrives while onOpen
        // is still running already finds its handler.
        final Conversation old = byID.putIfAbsent(id, ch);
        assert old == null: old;

        try {
            onOpen.accept(id);
        } catch (Throwable t) {
            // A failing onOpen marks the conversation EXCEPTION and removes it without calling
            // onDiscard, then the same throwable goes back to the caller.
            completedExceptionally(id, ch, t);
            throw t;
        }

        // discardAll may clear the map before this entry was added. Checking the set reason after
        // registration makes sure such a late conversation is still discarded and its handler
        // notified.
        Throwable reason = setDiscardReason.get();
        if (reason != null) {
            discard(id, reason);
        }

        return id;
    }

    /**
     * Unexpected exception recovery.
     */
    private void completedExceptionally(ConversationId id, Conversation c, Throwable t) {
        LOG.debug("CONVERSATION_APPLICATION_HANDLER_EXCEPTION", id, t);
        c.setFinished(State.EXCEPTION);
        byID.remove(id);
    }

    @Override
    public void respond(ConversationId id, Object response) throws NoSuchConversationException {
        final Conversation ch = byID.get(id);
        if (ch == null) {
            LOG.debug("No conversation for cid={} response={}", id, response);
            throw new NoSuchConversationException(id);
        }

        // ALREADY_FINISHED becomes an exception, an active conversation stays in the map, and a
        // finished one is removed.
        final Result r = ch.respond(id, response);
        switch (r) {
        case ALREADY_FINISHED:
            throw new NoSuchConversationException(id);
        case HANDLED_AND_ACTIVE:
            break;
        case HANDLED_AND_FINISHED:
        default:
            byID.remove(id);
            break;
        }
    }

    @Override
    public void respondIfPresent(ConversationId id, Object response) {
        final Conversation ch = byID.get(id);
        if (ch == null) {
            LOG.debug("No conversation for cid={} response ={}", id, response);
            return;
        }

        final Result r = ch.respond(id, response);

        // Unlike respond, an already-finished conversation is ignored here without an exception.
        if (r == Result.HANDLED_AND_FINISHED) {
            byID.remove(id);
        }
    }

    @Override
    public void discard(ConversationId id, Throwable reason) {
        // Removing the entry first means only one caller gets the Conversation to discard.
        // Conversation.discard then decides whether to notify now or defer.
        final Conversation ch = byID.remove(id);
        if (ch != null) {
            ch.discard(id, reason);
        }
    }

    @Override
    public void discardAll(Throwable reason) {
        // Only the first call proceeds; later calls return at once, even with a different reason.
        // A null reason throws NullPointerException before anything changes.
        if (!setDiscardReason.compareAndSet(null, Objects.requireNonNull(reason))) {
            return;
        }
        // Iteration over the concurrent map may miss entries added meanwhile; those are caught by
        // the reason check in newConversation.
        for (Map.Entry<ConversationId, Conversation> e : byID.entrySet()) {
            final Conversation ch = e.getValue();
            if (ch != null) {
                ch.discard(e.getKey(), reason);
            }
        }

        byID.clear();
    }

    @Override
    public String toString() {
        return "ConversationSetImpl<" + conversationSetID + '>';
    }

    @Override
    public int estimatedSize() {
        return byID.size();
    }

    enum Result {
        ALREADY_FINISHED, HANDLED_AND_ACTIVE, HANDLED_AND_FINISHED
    }

    enum State {
        /** Indicates that the conversation is ready to response/discard. */
        UNRESERVED,

        /** Indicates that the conversation is being responded to. */
        RESERVED,

        /** Indicates that the conversation has identified it has finished. */
        CLOSED,

        /** Indicates that the conversation has explicitly been discarded. */
        DISCARDED,

        /** Indicates that the conversation erred. */
        EXCEPTION;

        /**
         * CLOSED, DISCARDED and EXCEPTION count as finished.
         */
        boolean isFinished() {
            return this != UNRESERVED && this != RESERVED;
        }
    }

    /**
     * Represent the state of a conversation for a connection.
     */
    final class Conversation {
        private final ResponseHandler handler;
        @GuardedBy("this")
        private State state;
        @GuardedBy("this")
        private Throwable pendingDiscard;

        Conversation(ResponseHandler handler) {
            state = State.UNRESERVED;
            this.handler = handler;
        }

        /**
         * Only the first finishing state sticks; a conversation already CLOSED stays CLOSED.
         */
        synchronized void setFinished(State target) {
            if (!state.isFinished()) {
                state = target;
            }
        }

        /**
         * The handler runs while this monitor is held. A discard from another thread therefore
         * waits until the response finishes, so a RESERVED state is only seen by a discard made
         * from within the handler on the same thread.
         */
        synchronized Result respond(ConversationId id, Object response) {
            State oldState = state;
            if (oldState.isFinished()) {
                return Result.ALREADY_FINISHED;
            }
            state = State.RESERVED;

            final boolean close;
            try {
                close = handler.onResponse(id, response);
            } catch (Throwable t) {
                completedExceptionally(id, this, t);
                throw t;
            }

            if (state.isFinished()) {
                // i.e. in handleResponse callback, conversation was discarded!
                return Result.HANDLED_AND_FINISHED;
            }

            if (close) {
                state = State.CLOSED;
                return Result.HANDLED_AND_FINISHED;
            }

            // Only the outermost call, the one that started from UNRESERVED, acts on a deferred
            // discard. If the handler also returned true, CLOSED wins and onDiscard is not called.
            if (oldState == State.UNRESERVED && pendingDiscard != null) {
                state = State.DISCARDED;
                notifyDiscard(id, pendingDiscard);
                return Result.HANDLED_AND_FINISHED;
            }

            // The conversation is released and stays in the map for further responses.
            state = State.UNRESERVED;
            return Result.HANDLED_AND_ACTIVE;
        }

        /**
         * From RESERVED the reason is only recorded. From UNRESERVED the handler is notified at
         * once. A finished conversation is marked DISCARDED without notifying.
         */
        synchronized void discard(ConversationId id, Throwable reason) {
            final State oldState = state;
            if (oldState == State.RESERVED) {
                pendingDiscard = reason;
            } else {
                state = State.DISCARDED;
                if (oldState == State.UNRESERVED) {
                    notifyDiscard(id, reason);
                }
            }
        }

        @Override
        public String toString() {
            return String.format("%s[state=%s handler=%s]", getClass().getSimpleName(), state, handler);
        }

        /**
         * Exceptions from onDiscard are logged and swallowed; other throwables, such as Errors,
         * are logged and rethrown.
         */
        private void notifyDiscard(ConversationId id, Throwable reason) {
            try {
                handler.onDiscard(id, reason);
            } catch (final Exception ex) {
                // An application error relating to this conversation; logged only.
                LOG.error("CONVERSATION_APPLICATION_HANDLER_EXCEPTION", id, ex);
            } catch (final Throwable t) {
                LOG.error("CONVERSATION_APPLICATION_HANDLER_EXCEPTION", id, t);
                throw t;
            }
        }
    }
}
