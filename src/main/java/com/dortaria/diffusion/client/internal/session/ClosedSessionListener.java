/*
 * Turns session state events into one onClosed call: when the session enters a closed state, the
 * listener unregisters itself and runs the subclass hook.
 */
package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.session.Session;

/**
 * Callback invoked on session closure.
 *
 */
public abstract class ClosedSessionListener implements InternalSession.InternalSessionListener {

  @Override
  public void onSessionEvent(InternalSession session, Session.State oldState, Session.State newState) {
    if (newState.isClosed()) {
      // Unregistering before the hook stops later events from reaching this listener.
      session.removeListener(this);
      onClosed();
    }
  }

  /**
   * Session closed.
   */
  public abstract void onClosed();

}
