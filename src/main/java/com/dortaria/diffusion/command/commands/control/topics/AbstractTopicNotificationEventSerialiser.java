/*
 * Encodes a TopicNotificationEvent as four fields in fixed order: conversation id, topic path
 * string, one notification-type byte, then the topic specification. readUnchecked consumes them in
 * the same order to build a new event. The type byte comes from the shared TYPE_CONVERTER on
 * InternalNotificationEvent, which TopicDescendantEventSerialiser also uses. Subclasses choose the
 * specification format through the constructor.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A base {@link Serialiser} for {@link TopicNotificationEvent}s.
 */
@Immutable
/* package */ abstract class AbstractTopicNotificationEventSerialiser
    extends AbstractSerialiser<TopicNotificationEvent> {

    /**
     * Writes and reads the leading conversation id field.
     */
    private final ConversationIdSerialiser conversationIdSerialiser;
    private final Serialiser<TopicSpecification> topicSpecificationSerialiser;

    /**
     * Constructor.
     * @param conversationIdSerialiser the {@link Serialiser} for conversation ids.
     * @param topicSpecificationSerialiser the {@link Serialiser} for {@link TopicSpecification}s
     */
    /* package */
    AbstractTopicNotificationEventSerialiser(
        final ConversationIdSerialiser conversationIdSerialiser,
        final Serialiser<TopicSpecification> topicSpecificationSerialiser
        ) {
        this.conversationIdSerialiser = conversationIdSerialiser;
        this.topicSpecificationSerialiser = topicSpecificationSerialiser;
    }

    @Override
    public final void write(final OutputStream out, final TopicNotificationEvent value) throws IOException {
        conversationIdSerialiser.write(out, value.getCid());
        EncodedDataCodec.writeString(out, value.getTopicPath());
        // The notification type travels as a single byte from TYPE_CONVERTER, for example REMOVED
        // becomes 2; both ends must use the same table.
        EncodedDataCodec.writeByte(out, InternalNotificationEvent.TYPE_CONVERTER.toByte(value.getEventType()));
        topicSpecificationSerialiser.write(out, value.getTopicSpecification());
    }

    @Override
    protected final TopicNotificationEvent readUnchecked(final InputStream in) throws IOException {
        // Arguments are evaluated left to right, so the reads follow write's order: conversation
        // id, path, type byte, specification.
        return new TopicNotificationEvent(
            conversationIdSerialiser.read(in),
            EncodedDataCodec.readString(in),
            InternalNotificationEvent.TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in)),
            topicSpecificationSerialiser.read(in)
            );
    }
}
