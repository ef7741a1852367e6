package com.dortaria.diffusion.conversation;

/**
 * Creates conversation sets.
 */
public interface ConversationSetFactory {

    /**
     * Create a {@link ConversationSet} using the supplied {@link ConversationIdGenerator}.
     *
     * @param idGenerator the ID generator to use for the set.
     * @return a conversation set.
     */
    public ConversationSet create(ConversationIdGenerator idGenerator);
}
