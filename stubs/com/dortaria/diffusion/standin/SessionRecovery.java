// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: reconnection of a session: which connection serves it, the message counts both ways, the
// bounded buffer of sent messages and what is sent again to a client that reconnects.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.message.Message;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The connection state of a {@link StandInSession}, and the lock under which its transports take
 * its outbound messages.
 * <p>
 * Each connection that serves the session gets a number; a transport takes messages only while
 * its connection is the current one, so a connection that has been lost or replaced sends
 * nothing more. Every message taken counts as sent, and the last {@link #BUFFER_SIZE} are kept:
 * when the client reconnects, the messages after the last one it received are sent again first.
 * Every message received from the client is counted; the count is the recovery sequence of the
 * reconnection response, from which the client sends again what the server missed.
 */
final class SessionRecovery {

    /** The sent messages kept for a reconnection, as many as the client keeps by default. */
    static final int BUFFER_SIZE = 128;

    /** Returned by {@link #reconnect} when the session is not waiting for a reconnection. */
    static final int UNKNOWN_SESSION = -1;

    /** Returned by {@link #reconnect} when one side lacks messages that the other missed. */
    static final int MESSAGES_LOST = -2;

    private static final int NO_CONNECTION = 0;

    private final BlockingQueue<Message> outbound;
    private final boolean buffering;
    private final AtomicInteger received = new AtomicInteger();
    private final Deque<Message> sentBuffer = new ArrayDeque<>();
    private final Deque<Message> replay = new ArrayDeque<>();
    private int sent;
    private int lastConnection;
    private int connection = NO_CONNECTION;
    private boolean closing;
    private ScheduledFuture<?> expiry;

    /**
     * @param outbound the session's queue of messages not yet sent
     * @param buffering whether the client may reconnect, so that sent messages are kept
     */
    SessionRecovery(BlockingQueue<Message> outbound, boolean buffering) {
        this.outbound = outbound;
        this.buffering = buffering;
    }

    /**
     * Counts a message received from the client.
     */
    void received() {
        received.incrementAndGet();
    }

    /**
     * Wakes the transports waiting for messages.
     */
    synchronized void wake() {
        notifyAll();
    }

    /**
     * A connection starts to serve the session; the one before, if any, no longer does.
     *
     * @return the number of the connection
     */
    synchronized int connected() {
        if (expiry != null) {
            expiry.cancel(false);
            expiry = null;
        }
        connection = ++lastConnection;
        notifyAll();
        return connection;
    }

    /**
     * @return the number of the connection serving the session, 0 if none
     */
    synchronized int currentConnection() {
        return connection;
    }

    /**
     * @return true if a connection serves the session
     */
    synchronized boolean isConnected() {
        return connection != NO_CONNECTION;
    }

    /**
     * A connection has been lost.
     *
     * @param lost the number of the connection
     * @return false if it was not the current connection
     */
    synchronized boolean lost(int lost) {
        if (lost == NO_CONNECTION || lost != connection) {
            return false;
        }
        connection = NO_CONNECTION;
        notifyAll();
        return true;
    }

    /**
     * Keeps the session for a reconnection until the task, which closes the session, is due.
     */
    synchronized void awaitReconnection(ScheduledFuture<?> expiryTask) {
        expiry = expiryTask;
    }

    /**
     * The reconnection timeout has passed.
     *
     * @return true if the session must now close: no connection serves it
     */
    synchronized boolean expire() {
        if (connection != NO_CONNECTION || closing) {
            return false;
        }
        closing = true;
        return true;
    }

    /**
     * Handles a reconnection request. On success, the messages the client missed are taken first
     * by the next connection, and count as sent again.
     *
     * @param clientAvailableSequence the oldest of its messages that the client can send again
     * @param serverSequence the number of messages the client has received
     * @return the number of client messages received, or {@link #UNKNOWN_SESSION} or
     *         {@link #MESSAGES_LOST}
     */
    synchronized int reconnect(int clientAvailableSequence, int serverSequence) {
        if (connection != NO_CONNECTION || closing) {
            return UNKNOWN_SESSION;
        }
        final int recoverySequence = received.get();
        final int missed = sent - serverSequence;
        if (recoverySequence + 1 < clientAvailableSequence || missed < 0 || missed > sentBuffer.size()) {
            closing = true;
            return MESSAGES_LOST;
        }
        final Iterator<Message> latest = sentBuffer.descendingIterator();
        for (int i = 0; i < missed; i++) {
            replay.addFirst(latest.next());
        }
        sentBuffer.clear();
        sent = serverSequence;
        return recoverySequence;
    }

    /**
     * Takes the next message for a connection, waiting at most the timeout.
     *
     * @return the message, {@link StandInSession#CLOSED_MARKER} if the session has closed or the
     *         connection no longer serves it, or null on timeout
     */
    synchronized Message take(int taker, StandInSession session, long timeoutNanos) throws InterruptedException {
        final long end = System.nanoTime() + timeoutNanos;
        while (true) {
            if (session.isClosed() || taker != connection) {
                return StandInSession.CLOSED_MARKER;
            }
            final Message message = replay.isEmpty() ? outbound.poll() : replay.poll();
            if (message != null) {
                sent(message);
                return message;
            }
            final long remaining = end - System.nanoTime();
            if (remaining <= 0) {
                return null;
            }
            TimeUnit.NANOSECONDS.timedWait(this, remaining);
        }
    }

    /**
     * Takes the queued messages for a connection without waiting.
     *
     * @return the messages, none if the session has closed or the connection no longer serves it
     */
    synchronized List<Message> drain(int taker, StandInSession session) {
        final List<Message> messages = new ArrayList<>();
        if (session.isClosed() || taker != connection) {
            return messages;
        }
        messages.addAll(replay);
        replay.clear();
        outbound.drainTo(messages);
        messages.forEach(this::sent);
        return messages;
    }

    private void sent(Message message) {
        if (message == StandInSession.CLOSED_MARKER) {
            return;
        }
        sent++;
        if (buffering) {
            sentBuffer.addLast(message);
            if (sentBuffer.size() > BUFFER_SIZE) {
                sentBuffer.removeFirst();
            }
        }
    }
}
