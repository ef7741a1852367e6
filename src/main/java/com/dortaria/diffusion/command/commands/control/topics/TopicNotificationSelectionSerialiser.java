/*
 * Encodes a topic notification selection as its conversation id followed by its selector
 * expression, and decodes it in the same order. The conversation id encoding is handled by the
 * injected ConversationIdSerialiser, and the string goes through EncodedDataCodec.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * (de)serialiser for the {@link TopicNotificationSelection} entity type.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "topic-notification-selection",
    valueType = TopicNotificationSelection.class)
public class TopicNotificationSelectionSerialiser
    extends AbstractSerialiser<TopicNotificationSelection> {

    /**
     * Used by both write and readUnchecked, so both directions share one conversation id encoding.
     */
    private final ConversationIdSerialiser conversationIdSerialiser;

    /**
     * Constructor.
     */
    public TopicNotificationSelectionSerialiser(
        ConversationIdSerialiser conversationIdSerialiser) {
        this.conversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(
        OutputStream out,
        TopicNotificationSelection value) throws IOException {

        // Field order must match readUnchecked: id first, then selector. Swapping either side
        // would misread the stream.
        conversationIdSerialiser.write(out, value.getConversationId());
        EncodedDataCodec.writeString(out, value.getSelectorExpression());
    }

    @Override
    protected TopicNotificationSelection readUnchecked(InputStream in)
        throws IOException {

        // Reads in the order write produced, and the result is built from just these two decoded
        // values.
        final ConversationId cid = conversationIdSerialiser.read(in);
        final String selectorExpression = EncodedDataCodec.readString(in);
        return new TopicNotificationSelection(cid, selectorExpression);
    }
}
