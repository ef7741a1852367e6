/*
 * Encodes a TopicDescendantEvent as conversation id, topic path string and one notification-type
 * byte, and reads those three fields back into a new event. This layout matches the first three
 * fields of the notification-event serialisers. It writes no topic specification, since the event
 * never has one.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for {@link TopicDescendantEvent}s.
 */
@Immutable
@CommandSerialiser(spec = "topic-descendant-event", valueType = TopicDescendantEvent.class)
public final class TopicDescendantEventSerialiser
    extends AbstractSerialiser<TopicDescendantEvent> {

    /**
     * Used in both directions for the leading conversation id.
     */
    private final ConversationIdSerialiser conversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the serialiser for conversation ids.
     */
    public TopicDescendantEventSerialiser (final ConversationIdSerialiser conversationIdSerialiser){
        this.conversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(final OutputStream out, final TopicDescendantEvent value) throws IOException {
        conversationIdSerialiser.write(out, value.getCid());
        EncodedDataCodec.writeString(out, value.getTopicPath());
        // The type byte comes from TYPE_CONVERTER; DESELECTED, for example, is written as 3.
        EncodedDataCodec.writeByte(out, InternalNotificationEvent.TYPE_CONVERTER.toByte(value.getEventType()));
    }

    @Override
    protected TopicDescendantEvent readUnchecked(final InputStream in) throws IOException {
        // Left-to-right argument evaluation reads the id, then the path, then the type byte,
        // matching write.
        return new TopicDescendantEvent(
            conversationIdSerialiser.read(in),
            EncodedDataCodec.readString(in),
            InternalNotificationEvent.TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in))
            );
    }
}
