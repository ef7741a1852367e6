package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for Protocol 16 (update) versions of
 * {@link SessionPropertiesEventBatch}.
 *
 */
@CommandSerialiser(
    spec = "protocol16-session-properties-event-batch",
    valueType = SessionPropertiesEventBatch.class)
@Immutable
public final class Protocol16SessionPropertiesEventBatchSerialiser
    extends AbstractSessionPropertiesEventBatchSerialiser {

    /**
     * Constructor.
     * @param sessionIdSerialiser Used by {@link SessionPropertiesEvent} subclasses
     * @param conversationIdSerialiser Used by {@link SessionPropertiesEventBatch}
     * and its subclasses
     */
    public Protocol16SessionPropertiesEventBatchSerialiser(
        SessionIdSerialiser sessionIdSerialiser,
        ConversationIdSerialiser conversationIdSerialiser) {

        // Differs from the protocol 15 batch only in writing events with the protocol 16
        // serialiser, whose update events tag each key; both peers must use the same batch
        // serialiser.
        super(
            new Protocol16SessionPropertiesEventSerialiser(sessionIdSerialiser),
            conversationIdSerialiser);
    }
}
