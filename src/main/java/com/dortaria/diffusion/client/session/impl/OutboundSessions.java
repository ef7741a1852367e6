/*
 * Tracks outbound sessions in a set so that stop can close every one of them. Once stopped, add
 * closes the new session and throws, and remove does nothing. The set and the stopped flag share
 * the set's lock.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import org.picocontainer.Startable;

import java.util.HashSet;
import java.util.Set;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * This class is responsible for keeping track of outbound client sessions so
 * that they can be closed when it is stopped.
 *
 */
@ThreadSafe
public final class OutboundSessions implements Startable {
	@GuardedBy("Content guarded by sessions")
	private final Set<InternalSession> sessions = new HashSet<>();
	@GuardedBy("Content guarded by sessions")
	private boolean stopped = false;

	void add(InternalSession session) {
		synchronized (sessions) {
			// The late session is closed before throwing, so it is not left open.
			if (stopped) {
				session.close();

				throw new SessionEstablishmentException("Global dependencies not started");
			} else {
				sessions.add(session);
			}
		}
	}

	void remove(InternalSession session) {
		synchronized (sessions) {
			// After stop the set is already cleared, so there is nothing to remove.
			if (!stopped) {
				sessions.remove(session);
			}
		}
	}

	@Override
	public void start() {

	}

	@Override
	public void stop() {
		synchronized (sessions) {
			// Setting the flag under the same lock as the close loop keeps any add from slipping
			// in mid-shutdown.
			stopped = true;
			for (InternalSession session : sessions) {
				session.close();
			}

			sessions.clear();
		}
	}
}
