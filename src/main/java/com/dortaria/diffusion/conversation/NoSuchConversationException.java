package com.dortaria.diffusion.conversation;

import com.dortaria.diffusion.exceptions.CheckedDiffusionException;

import net.jcip.annotations.Immutable;

/**
 * Exception thrown by {@link ConversationSet#respond(ConversationId, Object)} to indicate
 * that an attempt to give a response to a nonexistent conversation occurred.
 */
@Immutable
public final class NoSuchConversationException extends CheckedDiffusionException {
    private static final long serialVersionUID = -4200703429740831216L;

    /**
     * Constructor.
     * @param cid the unknown conversation id.
     */
    public NoSuchConversationException(ConversationId cid) {
        // The message uses ConversationId.toString, so an ID of 5 reads "Unknown conversation
        // <5>".
        super("Unknown conversation " + cid);
    }

}
