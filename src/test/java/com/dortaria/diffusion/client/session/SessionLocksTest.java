package com.dortaria.diffusion.client.session;

import static com.dortaria.diffusion.client.session.StandInFixture.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.Pings;
import com.dortaria.diffusion.client.session.Session.SessionLock;
import com.dortaria.diffusion.client.session.Session.SessionLockScope;
import com.dortaria.diffusion.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Session locks against the stand-in server.
 */
@Timeout(60)
class SessionLocksTest {

    private final List<Session> sessions = new ArrayList<>();
    private StandInServer server;
    private int port;

    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer();
        port = server.start(0);
    }

    @AfterEach
    void stopServer() {
        sessions.forEach(Session::close);
        server.close();
    }

    private Session open() throws Exception {
        final Session session = Diffusion.sessions().noReconnection().open("ws://127.0.0.1:" + port);
        sessions.add(session);
        return session;
    }

    /**
     * Makes a round trip, so that what the session sent before has been handled by the server.
     */
    private static void sync(Session session) throws Exception {
        get(session.feature(Pings.class).pingServer());
    }

    @Test
    void acquire() throws Exception {
        final Session other = open();
        // The session opened inline here is also in sessions, so teardown closes it.
        final SessionLock lock = get(open().lock("x", SessionLockScope.UNLOCK_ON_CONNECTION_LOSS));

        assertEquals("x", lock.getName());
        assertEquals(SessionLockScope.UNLOCK_ON_CONNECTION_LOSS, lock.getScope());
        assertTrue(lock.isOwned());
        final CompletableFuture<SessionLock> waiting = other.lock("x");
        // Without this round trip, a pending future could mean only that the request had not yet
        // reached the server.
        sync(other);
        assertFalse(waiting.isDone());
    }

    @Test
    void releaseGrantsWaitersInOrder() throws Exception {
        final SessionLock first = get(open().lock("x"));
        final Session second = open();
        final Session third = open();
        final CompletableFuture<SessionLock> secondWaiting = second.lock("x");
        // Syncing between the two requests makes the server queue the second session's request
        // before the third's.
        sync(second);
        final CompletableFuture<SessionLock> thirdWaiting = third.lock("x");
        sync(third);

        assertTrue(get(first.unlock()));

        assertTrue(get(secondWaiting).isOwned());
        assertFalse(thirdWaiting.isDone());
        // Releasing the second session's lock is what grants the third.
        assertTrue(get(get(secondWaiting).unlock()));
        assertTrue(get(thirdWaiting).isOwned());
    }

    @Test
    void cancel() throws Exception {
        final SessionLock held = get(open().lock("x"));
        final Session other = open();
        final CompletableFuture<SessionLock> waiting = other.lock("x");
        sync(other);

        // The cancellation is synced before unlocking so that the server has handled it when the
        // lock is released.
        waiting.cancel(false);
        sync(other);
        assertTrue(get(held.unlock()));

        // the cancelled request is not granted, so a later one is
        assertTrue(get(open().lock("x")).isOwned());
    }

    @Test
    void releaseOnClose() throws Exception {
        final Session holder = open();
        get(holder.lock("x", SessionLockScope.UNLOCK_ON_SESSION_LOSS));
        get(holder.lock("y", SessionLockScope.UNLOCK_ON_CONNECTION_LOSS));
        final Session other = open();
        final CompletableFuture<SessionLock> x = other.lock("x");
        final CompletableFuture<SessionLock> y = other.lock("y");

        // Both scopes release on close, and get on each future waits for the grant, so no sync is
        // needed.
        holder.close();

        assertTrue(get(x).isOwned());
        assertTrue(get(y).isOwned());
    }

    @Test
    void releaseOnConnectionLoss() throws Exception {
        // This holder keeps the default reconnection, so after its connection drops its session
        // survives and only the lock scoped to connection loss is released.
        final Session holder = Diffusion.sessions().open("ws://127.0.0.1:" + port);
        sessions.add(holder);
        get(holder.lock("x", SessionLockScope.UNLOCK_ON_SESSION_LOSS));
        get(holder.lock("y", SessionLockScope.UNLOCK_ON_CONNECTION_LOSS));
        final Session other = open();
        final CompletableFuture<SessionLock> x = other.lock("x");
        final CompletableFuture<SessionLock> y = other.lock("y");
        sync(other);

        StandInFixture.serverSide(server, holder).dropConnection();

        assertTrue(get(y).isOwned());
        sync(other);
        // After a sync x is still pending, which shows that the session-scoped lock is still held.
        assertFalse(x.isDone());
    }
}
