package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.conversation.ConversationIdGenerator;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.ConversationSetFactory;

import net.jcip.annotations.ThreadSafe;

/**
 * Creates {@link ConversationSet Conversation Sets} for a session.
 *
 */
@ThreadSafe
public final class SessionConversationSetFactory {

  private final ConversationSetFactory factory;

  private final ConversationIdGenerator idGenerator;

  /**
   * Create a conversation set factory.
   *
   * @param factory generates conversation sets
   * @param idGenerator generates conversation ids for the new sets
   */
  public SessionConversationSetFactory(
      ConversationSetFactory factory,
      ConversationIdGenerator idGenerator) {
    this.factory = factory;
    this.idGenerator = idGenerator;
  }

  /**
   * @return a conversation set to use in a session
   */
  public ConversationSet newConversationSet() {
    // Every set made by this factory uses the same idGenerator. A replacement set therefore draws
    // its conversation ids from the same generator as the sets before it.
    return factory.create(idGenerator);
  }

}
