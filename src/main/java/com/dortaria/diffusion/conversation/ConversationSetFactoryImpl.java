/*
 * Hands each caller a new ConversationSetImpl bound to the generator it passes in.
 */
package com.dortaria.diffusion.conversation;

import net.jcip.annotations.Immutable;

/**
 * Creates conversation sets.
 */
@Immutable
public final class ConversationSetFactoryImpl implements ConversationSetFactory {

    @Override
    public ConversationSet create(ConversationIdGenerator idGenerator) {
        // Sets share an id sequence only when callers pass them the same generator.
        return new ConversationSetImpl(idGenerator);
    }

}
