package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.impl.SessionLockAcquisition;
import com.dortaria.diffusion.client.session.impl.SessionLockRequest;
import com.dortaria.diffusion.client.session.impl.SessionLockRequestCancellation;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ResponseHandler;
import com.dortaria.diffusion.util.concurrent.threads.WaitProtectedCompletableFuture;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of session locking facility.
 *
 * This separately obtains {@link ServiceReference} instances used in the locking protocol
 * to avoid the service complexities associated with using the normal client interface.
 *
 */
@ThreadSafe
public final class ClientSessionLocksImpl implements ClientSessionLocks {

  /** Allows discovery of and communication with the server-side session locking related services */
  private final ServiceReference<SessionLockRequest, SessionLockAcquisition> acquireLock;
  private final ServiceReference<SessionLockRequestCancellation, Void> cancelLockRequest;
  private final ServiceReference<SessionLockAcquisition, Boolean> releaseLock;

  /**
   * Map of named locks that can be obtained from this session.
   */
  @GuardedBy("Content guarded by locks")
  private final Map<String, SessionLockImpl> locks = new HashMap<>();

  /** Used to generate unique reference integers against which to track lock requests */
  private final AtomicLong nextRequestId = new AtomicLong();

  /**
   * Conversation used to detect session failover.
   *
   * This is left pending so only completed by a discard that indicates failover,
   * or by a response on reconnection, which indicates it did not fail over.
   */
  private volatile ConversationId failoverDetectionCid = null;

  /**
   * Constructor
   *
   * @param internalSession internal session from which to obtain service handles and with
   * which to listen for significant state changes which may impact the locks.
   */
  public ClientSessionLocksImpl(final InternalSession internalSession) {
    final ServiceLocator serviceLocator = internalSession.getServiceLocator();
    this.acquireLock = serviceLocator.obtainService(StandardServices.ACQUIRE_SESSION_LOCK);
    this.cancelLockRequest = serviceLocator.obtainService(StandardServices.CANCEL_ACQUIRE_SESSION_LOCK);
    this.releaseLock = serviceLocator.obtainService(StandardServices.RELEASE_SESSION_LOCK);

    // Handle reconnection for locks
    internalSession.addListener((session, oldState, newState) -> {
      // Connection-scoped locks are marked released but left in the map. lock() then asks the
      // server again rather than reusing them.
      if (newState == Session.State.RECOVERING_RECONNECT) {
        // Connection lost. Release locks scoped to the connection and watch for failover
        synchronized (locks) {
          for (SessionLockImpl lock : locks.values()) {
            if (lock.getScope() == Session.SessionLockScope.UNLOCK_ON_CONNECTION_LOSS) {
              lock.setReleased();
            }
          }
        }
        // This conversation is deliberately left pending. If its set is discarded, for instance by
        // replaceConversationSet, onDiscard releases every lock. A response instead leaves the
        // locks alone.
        this.failoverDetectionCid =
            internalSession.getConversations().newConversation(new ResponseHandler() {

              @Override
              public boolean onResponse(ConversationId conversationId, Object response) {
                return true;
              }

              @Override
              public void onDiscard(ConversationId conversationId, Throwable cause) {
                releaseAllLocks();
              }
            });
      } else if (newState == Session.State.CONNECTED_ACTIVE) {
        // On reconnection complete the conversation so as not to release the locks
        if (this.failoverDetectionCid != null) {
          // respondIfPresent tolerates a conversation that has already been discarded. Clearing
          // the id stops a later reconnect from answering it twice.
          internalSession.getConversations().respondIfPresent(this.failoverDetectionCid, null);
          this.failoverDetectionCid = null;
        }
      } else if (newState.isClosed()) {
        // Release all locks as the session is closed
        releaseAllLocks();
      }
    });
  }

  /**
   * Mark all locks as released and forget them.
   */
  private void releaseAllLocks() {
    synchronized (locks) {
      for (SessionLockImpl lock : locks.values()) {
        lock.setReleased();
      }
      // The map is cleared after every lock is marked released, so holders see isOwned false and
      // new requests create new instances.
      locks.clear();
    }
  }

  @Override
  public CompletableFuture<Session.SessionLock> lock(String name, Session.SessionLockScope scope) {
    // Check if we have an existing lock that can be reused
    final Session.SessionLock existingLock;
    synchronized (locks) {
      existingLock = locks.get(name);
    }

    // A lock that is still in the map but no longer owned is not reused. A new request is sent,
    // and handleAcquisition replaces the entry if the sequence differs.
    if (existingLock != null && existingLock.isOwned()) {
      return CompletableFuture.completedFuture(existingLock);
    }

    // Generate unique request identifier for this request
    final long requestId = this.nextRequestId.getAndIncrement();

    // Use internal completable future to avoid exposing 'wait', etc.
    final CompletableFuture<Session.SessionLock> result = new WaitProtectedCompletableFuture<>();

    // Send the request, managing the creation of any new lock
    this.acquireLock
        .sendCommand(new SessionLockRequest(name, requestId, scope))
        .whenComplete((acquisition, e) -> {
          if (acquisition != null) {
            Session.SessionLock newLock = handleAcquisition(name, acquisition);
            // complete fails if the caller already cancelled the result. The lock just granted is
            // then unlocked so the server does not keep it for nobody.
            if (!result.complete(newLock)) {
              // Return lock if someone cancelled our future
              newLock.unlock();
            }
          } else {
            result.completeExceptionally(e);
          }
        });

    // If the caller cancels the result, cancel the request on the server
    result.whenComplete((o, e) -> {
      // This callback runs on any completion, but only cancellation sends a cancel request to the
      // server.
      if (result.isCancelled()) {
        this.cancelLockRequest.sendCommand(new SessionLockRequestCancellation(name, requestId));
      }
    });

    return result;
  }

  /**
   * Handles an acquisition notification from the server.
   *
   * @param lockName the name of the lock to which the notification relates.
   *
   * @param acquisition the lock acquisition notification.
   *
   * @return the lock
   */
  private Session.SessionLock handleAcquisition(String lockName, SessionLockAcquisition acquisition) {
    synchronized (locks) {
      SessionLockImpl old = locks.get(lockName);
      SessionLockImpl sessionLock;
      if (old != null) {
        // A different sequence means a new acquisition, so the stale instance is released and
        // replaced. The same sequence returns the existing instance, so callers share one object.
        if (old.getSequence() != acquisition.getSequence()) {
          // Mark any existing as released and replace with new instance
          old.setReleased();
          sessionLock = new SessionLockImpl(acquisition);
          locks.put(lockName, sessionLock);
        } else {
          // Use existing lock instance
          sessionLock = old;
        }
      } else {
        // Insert newly acquired lock
        sessionLock = new SessionLockImpl(acquisition);
        locks.put(lockName, sessionLock);
      }
      return sessionLock;
    }
  }

  /**
   * State associated with a lock held by this session.
   */
  private final class SessionLockImpl implements Session.SessionLock {

    /** Response describing acquisition of the lock that we need to return to indicate we're
     finally done with it. */
    private final SessionLockAcquisition acquisition;

    /** Holds the current state of the lock */
    private final AtomicBoolean owned = new AtomicBoolean(true);

    SessionLockImpl(SessionLockAcquisition acquisition) {
      this.acquisition = acquisition;
    }

    @Override
    public String getName() {
      return acquisition.getLockName();
    }

    @Override
    public long getSequence() {
      return acquisition.getSequence();
    }

    @Override
    public boolean isOwned()  {
      return owned.get();
    }

    @Override
    public Session.SessionLockScope getScope() {
      return acquisition.getScope();
    }

    @Override
    public CompletableFuture<Boolean> unlock() {
      // Only the first unlock sends a release to the server. Repeat calls, or locks already marked
      // released, complete with false and send nothing.
      if (owned.compareAndSet(true, false)) {
        return ClientSessionLocksImpl.this.releaseLock
            .sendCommand(this.acquisition)
            .whenComplete((r, e) -> {
              // On completion remove the lock from the map if it is still this instance
              synchronized (ClientSessionLocksImpl.this.locks) {
                String name = acquisition.getLockName();
                // Identity check: if handleAcquisition has since put a newer instance under this
                // name, the newer instance is kept.
                if (ClientSessionLocksImpl.this.locks.get(name) == this) {
                  ClientSessionLocksImpl.this.locks.remove(name);
                }
              }
            });
      } else {
        return CompletableFuture.completedFuture(false);
      }
    }

    void setReleased() {
      this.owned.set(false);
    }

    @Override
    public int hashCode() {
      // Equality and hash follow the acquisition, so two instances built from equal acquisitions
      // compare equal.
      return acquisition.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) {
        return true;
      }

      if (!(o instanceof SessionLockImpl)) {
        return false;
      }

      SessionLockImpl other = (SessionLockImpl) o;
      return this.acquisition.equals(other.acquisition);
    }

    @Override
    public String toString() {
      return "SessionLock["
          + "name=" + getName()
          + ", sequence=" + getSequence()
          + ", scope=" + getScope()
          + ", owned=" + isOwned()
          + "]";
    }
  }
}
