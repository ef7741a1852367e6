/*
 * Encodes a SessionPropertiesEventBatch as its conversation ID followed by its events, and decodes
 * the same layout back into a new batch. The conversation ID serialiser handles the batch context
 * and the event serialiser handles each event in the collection. The write and read methods must
 * keep these two parts in the same order, since nothing else on the stream marks where the context
 * ends and the events begin.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SessionPropertiesEventBatch}s.
 */
@Immutable
abstract class AbstractSessionPropertiesEventBatchSerialiser
    extends AbstractSerialiser<SessionPropertiesEventBatch> {

    private final ConversationIdSerialiser conversationIdSerialiser;
    private final SessionPropertiesEventSerialiser eventSerialiser;

    /**
     * Constructor.
     *
     * @param eventSerialiser
     *     serialiser for constituent events
     * @param conversationIdSerialiser
     *     serialiser for {@link ConversationId}s
     */
    AbstractSessionPropertiesEventBatchSerialiser(SessionPropertiesEventSerialiser eventSerialiser,
                                                  ConversationIdSerialiser conversationIdSerialiser) {
        this.conversationIdSerialiser = conversationIdSerialiser;
        this.eventSerialiser = eventSerialiser;
    }

    @Override
    public final void write(OutputStream out, SessionPropertiesEventBatch event)
        throws IOException {
        conversationIdSerialiser.write(out, event.getContext());
        // The events follow the context, and each element is encoded by the same event serialiser
        // that readUnchecked passes to readList.
        writeCollection(out, eventSerialiser, event.getEvents());
    }

    @Override
    protected final SessionPropertiesEventBatch readUnchecked(InputStream in)
        throws IOException {
        final ConversationId conversationId = conversationIdSerialiser.read(in);
        // The read order mirrors write: the context is read first, then the event list from the
        // bytes that follow it.
        final List<SessionPropertiesEvent> events = readList(in, eventSerialiser);
        return new SessionPropertiesEventBatch(conversationId, events);
    }
}
