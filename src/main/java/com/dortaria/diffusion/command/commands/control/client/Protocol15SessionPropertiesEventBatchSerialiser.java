package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import net.jcip.annotations.Immutable;

/**
 * {@link Serialiser} for Protocol 15 (update) versions of
 * {@link SessionPropertiesEventBatch}.
 *
 */
@CommandSerialiser(
    spec = "protocol15-session-properties-event-batch",
    valueType = SessionPropertiesEventBatch.class)
@Immutable
public final class Protocol15SessionPropertiesEventBatchSerialiser
    extends AbstractSessionPropertiesEventBatchSerialiser {

    /**
     * Constructor.
     * @param sessionIdSerialiser Used by {@link SessionPropertiesEvent} subclasses
     * @param conversationIdSerialiser Used by {@link SessionPropertiesEventBatch}
     * and its subclasses
     */
    public Protocol15SessionPropertiesEventBatchSerialiser(
        SessionIdSerialiser sessionIdSerialiser,
        ConversationIdSerialiser conversationIdSerialiser) {

        // Protocol 15 events use the base event serialiser, built with only the session ID
        // serialiser; the conversation ID serialiser goes to the batch serialiser instead.
        super(
            new SessionPropertiesEventSerialiser(sessionIdSerialiser),
            conversationIdSerialiser);
    }
}
