/*
 * Forwards internal session state changes to a public Session.Listener, passing it the public
 * session rather than the internal one. If the listener throws, the failure is logged and passed
 * to the internal session's error handler. Exceptions stop there, while other Throwables are then
 * rethrown. Equality depends only on the wrapped listener, so an adapter created later can find
 * and remove one registered earlier.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import org.slf4j.Logger;

/**
 * Adapter for a listener on the internal session.
 *
 */
final class SessionListenerAdapter
    implements InternalSession.InternalSessionListener {

    private static final Logger LOG =
        I18nLogger.getLogger(SessionListenerAdapter.class);

    /**
     * Handle to the session.
     */
    private final Session session;

    /**
     * The registered {@link Session.Listener}.
     */
    private final Session.Listener sessionListener;

    /**
     * Constructor.
     *
     * @param session the session passed to the listener
     * @param sessionListener the listener to adapt
     */
    SessionListenerAdapter(
        Session session,
        Session.Listener sessionListener) {

        this.session = session;
        this.sessionListener = sessionListener;
    }

    @Override
    public void onSessionEvent(
        InternalSession internalSession,
        Session.State oldState,
        Session.State newState) {

        try {
            // Only the old and new states are passed on; the internal session argument is used
            // just to reach its error handler.
            sessionListener.onSessionStateChanged(session, oldState, newState);
        }
        catch (Exception t) {

            LOG.error(
                "SESSION_LISTENER_EXCEPTION",
                sessionListener,
                t);

            // The listener's exception is reported to the error handler and not rethrown, so the
            // thread that delivered the event carries on.
            internalSession.getErrorHandler().notifyError(
                new SessionErrorImpl(t.toString(), t));
        }
        catch (Throwable t) {

            LOG.error(
                "SESSION_LISTENER_EXCEPTION",
                sessionListener,
                t);

            internalSession.getErrorHandler().notifyError(
                new SessionErrorImpl(t.toString(), t));

            // Errors and other non-Exception Throwables are rethrown after being reported. No
            // throws clause is needed because the try body can throw only unchecked types.
            throw t;
        }
    }

    @Override
    public int hashCode() {

        // Matches equals: adapters wrapping the same listener produce the same hash.
        return sessionListener.hashCode();
    }

    @Override
    public boolean equals(Object o) {

        if (o == this) {
            return true;
        }

        // Requires the exact adapter class, so any other listener type never compares equal.
        if (o == null || !o.getClass().equals(SessionListenerAdapter.class)) {
            return false;
        }

        SessionListenerAdapter other = (SessionListenerAdapter) o;

        return sessionListener.equals(other.sessionListener);
    }
}
