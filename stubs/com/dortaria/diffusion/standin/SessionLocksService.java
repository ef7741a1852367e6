// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: named session locks: acquire (waiting in order), cancel a waiting request, release, and
// release when the owning session ends or (by scope) loses its connection.
package com.dortaria.diffusion.standin;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.services.definition.StandardServices;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Session locks.
 * <p>
 * A lock is named. ACQUIRE_SESSION_LOCK is answered when the lock is granted, with a sequence
 * number new to each grant; until then the request waits behind earlier ones. A request from the
 * session that already owns the lock is answered at once with the current grant.
 * CANCEL_ACQUIRE_SESSION_LOCK withdraws a waiting request, which is answered with REQUEST_TIME_OUT
 * (the client's cancellation). RELEASE_SESSION_LOCK answers true if the session owned that grant,
 * and passes the lock to the next waiter. When a session ends, its waiting requests are dropped and
 * its locks released; when it loses its connection but is kept for a reconnection, its locks of
 * scope {@code UNLOCK_ON_CONNECTION_LOSS} are released.
 */
public final class SessionLocksService implements FeatureGroup {

    private final Object lock = new Object();
    /** The locks that are owned, by name. Guarded by the lock. */
    private final Map<String, NamedLock> locks = new HashMap<>();
    /** Guarded by the lock. */
    private long nextSequence = 1;

    /** A waiting acquisition request. */
    private static final class Waiter {
        private final StandInSession session;
        private final SessionLockRequest request;
        private final CommandService.ServiceCallback<SessionLockAcquisition> callback;

        Waiter(
            StandInSession session,
            SessionLockRequest request,
            CommandService.ServiceCallback<SessionLockAcquisition> callback) {

            this.session = session;
            this.request = request;
            this.callback = callback;
        }
    }

    /** An owned lock and the requests waiting for it. */
    private static final class NamedLock {
        private final Deque<Waiter> waiters = new ArrayDeque<>();
        private StandInSession owner;
        private SessionLockAcquisition acquisition;
    }

    @Override
    public void register(StandInServer server, Dispatcher dispatcher) {
        dispatcher.register(StandardServices.ACQUIRE_SESSION_LOCK, this::acquire);
        dispatcher.register(StandardServices.CANCEL_ACQUIRE_SESSION_LOCK, (session, cancellation, callback) -> {
            cancel(session, cancellation);
            callback.respond(null);
        });
        dispatcher.register(StandardServices.RELEASE_SESSION_LOCK, (session, acquisition, callback) ->
            callback.respond(release(session, acquisition)));
    }

    @Override
    public void sessionClosed(StandInSession session) {
        synchronized (lock) {
            for (NamedLock named : new ArrayList<>(locks.values())) {
                named.waiters.removeIf(waiter -> waiter.session == session);
                if (named.owner == session) {
                    passOn(named);
                }
            }
        }
    }

    @Override
    public void connectionLost(StandInSession session) {
        synchronized (lock) {
            for (NamedLock named : new ArrayList<>(locks.values())) {
                if (named.owner == session &&
                    named.acquisition.getScope() == Session.SessionLockScope.UNLOCK_ON_CONNECTION_LOSS) {
                    passOn(named);
                }
            }
        }
    }

    /**
     * @param session a session
     * @param name a lock name
     * @param sequence the sequence of a grant
     * @return whether the session owns the lock under that grant
     */
    public boolean isOwner(StandInSession session, String name, long sequence) {
        synchronized (lock) {
            final NamedLock named = locks.get(name);
            return named != null && named.owner == session && named.acquisition.getSequence() == sequence;
        }
    }

    private void acquire(
        StandInSession session,
        SessionLockRequest request,
        CommandService.ServiceCallback<SessionLockAcquisition> callback) {

        synchronized (lock) {
            final NamedLock named = locks.get(request.getLockName());
            if (named == null) {
                grant(new NamedLock(), new Waiter(session, request, callback));
            }
            else if (named.owner == session) {
                callback.respond(named.acquisition);
            }
            else {
                named.waiters.add(new Waiter(session, request, callback));
            }
        }
    }

    private void cancel(StandInSession session, SessionLockRequestCancellation cancellation) {
        synchronized (lock) {
            final NamedLock named = locks.get(cancellation.getLockName());
            if (named == null) {
                return;
            }
            final Iterator<Waiter> waiters = named.waiters.iterator();
            while (waiters.hasNext()) {
                final Waiter waiter = waiters.next();
                if (waiter.session == session && waiter.request.getRequestId() == cancellation.getRequestId()) {
                    waiters.remove();
                    waiter.callback.fail(ErrorReason.REQUEST_TIME_OUT, "The lock request was cancelled");
                    return;
                }
            }
        }
    }

    private boolean release(StandInSession session, SessionLockAcquisition acquisition) {
        synchronized (lock) {
            final NamedLock named = locks.get(acquisition.getLockName());
            if (named == null ||
                named.owner != session ||
                named.acquisition.getSequence() != acquisition.getSequence()) {
                return false;
            }
            passOn(named);
            return true;
        }
    }

    /** Gives a released lock to its next waiter, or forgets it. Called under the lock. */
    private void passOn(NamedLock named) {
        final Waiter next = named.waiters.poll();
        if (next == null) {
            locks.remove(named.acquisition.getLockName());
        }
        else {
            grant(named, next);
        }
    }

    /** Called under the lock. */
    private void grant(NamedLock named, Waiter waiter) {
        final SessionLockRequest request = waiter.request;
        named.owner = waiter.session;
        named.acquisition = new SessionLockAcquisition(request.getLockName(), nextSequence++, request.getScope());
        locks.put(request.getLockName(), named);
        waiter.callback.respond(named.acquisition);
    }
}
