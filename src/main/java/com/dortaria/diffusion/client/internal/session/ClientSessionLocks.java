package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.session.Session;

import java.util.concurrent.CompletableFuture;

/**
 * Interface representing client side session locking.
 */
public interface ClientSessionLocks {

  /**
   * Acquire a named session lock.
   */
  CompletableFuture<Session.SessionLock> lock(String name, Session.SessionLockScope scope);

}
