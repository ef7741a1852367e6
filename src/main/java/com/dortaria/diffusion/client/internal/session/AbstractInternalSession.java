package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.flowcontrol.ConversationSetFlowMeasurement;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factors out some internal session implementation.
 *
 */
@ThreadSafe
public abstract class AbstractInternalSession implements InternalSession {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractInternalSession.class);

  private final SessionConversationSetFactory conversationSetFactory;

  private final ConversationSetFlowMeasurement conversationFlowMeasurement;

  /**
   * Conversations associated with this session.
   *
   * @see #replaceConversationSet(Throwable)
   */
  private volatile ConversationSet conversations;

  private final ListenerSupport<InternalSession.InternalSessionListener> listenerSupport =
      new COWListListenerSupport<>();

  private final AtomicReference<Session.State> state = new AtomicReference<>(Session.State.CONNECTING);

  private final AtomicReference<InternalErrorHandler> errorHandler = new AtomicReference<>();

  private volatile String principal;

  /**
   * Creates an internal session.
   *
   * @param conversationSetFactory the conversation set factory
   * @param conversations the conversation set to use
   * @param conversationFlowMeasurement the flow measurement instance
   */
  protected AbstractInternalSession(
      SessionConversationSetFactory conversationSetFactory,
      ConversationSet conversations,
      ConversationSetFlowMeasurement conversationFlowMeasurement) {
    this.conversationSetFactory = conversationSetFactory;
    this.conversations = conversations;
    this.conversationFlowMeasurement = conversationFlowMeasurement;

    // Use a listener to complete all pending conversations on session close.
    addListener(new ClosedSessionListener() {

      @SuppressWarnings("synthetic-access")
      @Override
      public void onClosed() {
        LOG.trace("Discarding open conversations because of session close");
        // This reads the current set rather than the one passed to the constructor, so it discards
        // whichever set replaceConversationSet installed last.
        getConversations().discardAll(new SessionClosedException());
      }

    });
  }

  @Override
  public final void setErrorHandler(InternalErrorHandler errorHandler) {
    this.errorHandler.set(errorHandler);
  }

  @Override
  public final InternalErrorHandler getErrorHandler() {
    final InternalErrorHandler result = this.errorHandler.get();
    if (result == null) {
      // Throws rather than returning null, so an error handler must be set before any error can be
      // reported.
      throw new IllegalStateException("Error handler not set");
    }
    return result;
  }

  @Override
  public final String getPrincipal() {
    return principal;
  }

  @Override
  public final void setPrincipal(String principal) {
    this.principal = principal;
  }

  @Override
  public final ConversationSet getConversations() {
    return conversations;
  }

  @Override
  public final void addListener(InternalSessionListener listener) {
    listenerSupport.add(listener);
  }

  @Override
  public final void removeListener(InternalSessionListener listener) {
    listenerSupport.remove(listener);
  }

  @Override
  public final Session.State getState() {
    return state.get();
  }

  @Override
  public final boolean close() {
    // Returns false if the session is already in any closed state. This means only the first close
    // succeeds.
    return setState(Session.State.CLOSED_BY_CLIENT);
  }

  /**
   * Defines constraints on current state.
   */
  public enum CurrentStateConstraint {

    /**
     * The current state must not be a closed state.
     */
    IS_NOT_CLOSED {

      @Override
      boolean acceptable(Session.State state) {
        return !state.isClosed();
      }

    };

    /**
     * Whether the current state is acceptable.
     *
     * @param state the current state
     * @return true, if acceptable
     */
    abstract boolean acceptable(Session.State state);

  }

  @Override
  public void replaceConversationSet(Throwable reason) {
    final ConversationSet oldConversations = conversations;
    final ConversationSet newConversations = conversationSetFactory.newConversationSet();
    // The new set is installed and measured before the old one is discarded. Any conversation
    // started by a discard callback therefore goes into the new set.
    conversations = newConversations;
    conversationFlowMeasurement.setConversationSetToMeasure(newConversations);
    oldConversations.discardAll(reason);

    if (LOG.isDebugEnabled()) {
      // Reads the message of reason, so reason must not be null when debug logging is on.
      LOG.debug("Replaced {} with {} because '{}'", oldConversations, newConversations, reason.getMessage());
    }
  }

  /**
   * Set the {@link Session.State}.
   *
   * @param constraint the constraint on the current state.
   *
   * @param newState the new state.
   * @return true, if the state was set
   */
  protected final boolean setState(CurrentStateConstraint constraint, Session.State newState) {
    Session.State oldState;
    // Compare-and-set loop: it retries if another thread changed the state between the read and
    // the swap. Only the winning thread notifies listeners, once per real transition.
    do {
      oldState = getState();
      if (!constraint.acceptable(oldState)) {
        return false;
      } else if (oldState == newState) {
        return false;
      }
    } while (!state.compareAndSet(oldState, newState));

    LOG.trace("{}: {} -> {}", this, oldState, newState);

    // Listeners run on the calling thread after the swap, not under any lock.
    informListeners(oldState, newState);

    return true;
  }

  /**
   * Set the {@link Session.State} with the current state being anything except a closed state.
   *
   * @param newState the new state.
   * @return true, if the state was set
   */
  protected final boolean setState(Session.State newState) {
    return setState(CurrentStateConstraint.IS_NOT_CLOSED, newState);
  }

  private void informListeners(final Session.State oldState, final Session.State newState) {
    listenerSupport.apply(listener ->
        listener.onSessionEvent(AbstractInternalSession.this, oldState, newState));
  }

}
