// Part of the stand-in for the messaging server (not the real server), used by the library's tests.
// Covers: the contract of a feature group, a set of services that a stand-in class handles together.
package com.dortaria.diffusion.standin;

/**
 * A group of services of the stand-in server that belong to one client feature (pings, topics, ...).
 * <p>
 * An instance is created once per server and registered in {@link StandInServer#registerFeatureGroups()}.
 * It registers its request handlers with the {@link Dispatcher}, keeps its own state (server-wide in
 * its fields, per session through {@link StandInSession#attachment}), and is told when sessions open
 * and close.
 */
public interface FeatureGroup {

    /**
     * Registers the handlers of this group. Called once, before the server accepts connections.
     *
     * @param server the server, to reach other feature groups, the sessions and shared helpers
     * @param dispatcher the dispatcher to register service handlers with
     */
    void register(StandInServer server, Dispatcher dispatcher);

    /**
     * Called when a session has been connected, after the connection response has been queued and
     * before any of its requests is handled.
     *
     * @param session the new session
     */
    default void sessionOpened(StandInSession session) {
    }

    /**
     * Called once when a session ends (closed by the client, aborted by the server, or connection
     * lost and not reconnected in time). The group must free what the session held.
     *
     * @param session the closed session
     */
    default void sessionClosed(StandInSession session) {
    }

    /**
     * Called when a session loses its connection but is kept for the client to reconnect.
     *
     * @param session the session
     */
    default void connectionLost(StandInSession session) {
    }

    /**
     * Called when the server closes.
     */
    default void close() {
    }
}
