package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Map;

/**
 * Represents the internals of a session.
 *
 */
public interface InternalSession
    extends ServiceWiring {

  /**
   * @return the current session id.
   */
  InternalSessionId getSessionId();

  /**
   * @return the protocol version negotiated with the server
   */
  ProtocolVersion getProtocolVersion();

  /**
   * Obtain authenticated principal for this session.
   *
   * @return the name of the principal for this session
   */
  String getPrincipal();

  /**
   * @param principal name of the principal associated with the authenticated session.
   */
  void setPrincipal(String principal);

  /**
   * Get the current session state.
   *
   * @return the current session state
   */
  Session.State getState();

  /**
   * Attempt to connect on the specified connection type.
   *
   * @param version suggested protocol version
   * @param connectionType the connection type to use.
   * @param principal the principal.
   * @param credentials the credentials to use.
   * @param parameters the session properties.
   * @param serverUUID the expected server id.
   */
  void connect(
      ProtocolVersion version,
      InternalConnectionType connectionType,
      String principal,
      Credentials credentials,
      Map<String, String> parameters,
      String serverUUID);

  /**
   * Close the session normally.
   *
   * @return true, if the session was closed by this action
   */
  boolean close();

  /**
   * Add a listener that will receive session events.
   *
   * @param listener the listener to add.
   */
  void addListener(InternalSessionListener listener);

  /**
   * Remove the specified listener, if it has already been added.
   *
   * @param listener the listener to remove
   */
  void removeListener(InternalSessionListener listener);

  /**
   * Set error handler.
   *
   * @param errorHandler the listener for error events
   */
  void setErrorHandler(InternalErrorHandler errorHandler);

  /**
   * Get the error handler that is set. Errors arising from the session that cannot be
   * associated with a ongoing operations are reported through this mechanism.
   *
   * @return the error handler
   */
  InternalErrorHandler getErrorHandler();

  /**
   * Obtain service locator for sending and receiving commands.
   *
   * @return the service locator
   */
  @Override
  ServiceLocator getServiceLocator();

  /**
   * Get the conversations.
   *
   * @return the conversations associated with this session
   */
  @Override
  ConversationSet getConversations();

  /**
   * Handle a system ping.
   */
  void onSystemPing();

  /**
   * Interface for session state listeners.
   */
  public interface InternalSessionListener {

    /**
     * Handles the session event.
     *
     * @param session the session that made the transition
     * @param oldState previous state
     * @param newState current state
     */
    void onSessionEvent(InternalSession session, Session.State oldState, Session.State newState);

  }

  /**
   * Internal error handler. This interface is called from
   * asynchronous handlers, e.g. I/O threads or responses
   * in the conversation manager.
   */
  public interface InternalErrorHandler {

    /**
     * Handles the session error.
     *
     * @param error the error
     */
    void notifyError(Session.SessionError error);

  }

}
