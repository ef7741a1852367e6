package com.dortaria.diffusion.conversation;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

/**
 * Exception thrown when a {@link ConversationIdGenerator} runs out of values to issue.
 */
public class ConversationIdsExhausted extends DiffusionRuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     * @param idGenerator the values of which have been exhausted.
     */
    public ConversationIdsExhausted(ConversationIdGenerator idGenerator) {
        // Formatting the generator calls its toString, which reports "values exhausted" once the
        // counter has gone negative.
        super(String.format("The converstation IDs for the generator %s have been exhausted", idGenerator));
    }

}
