/*
 * Registers the TopicNotificationEvent serialiser under the protocol 12 spec. The inherited
 * four-field layout is kept, and only the trailing topic specification uses the protocol 12
 * format.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.topics.details.Protocol12TopicSpecificationSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Protocol version 12 serialiser for topic notification events.
 */
@Immutable
@CommandSerialiser(spec = "protocol12-topic-notification-event", valueType = TopicNotificationEvent.class)
public final class Protocol12TopicNotificationEventSerialiser extends AbstractTopicNotificationEventSerialiser {

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser The {@link ConversationIdSerialiser}
     * @param topicSpecificationSerialiser the {@link Protocol12TopicSpecificationSerialiser}
     */
    public Protocol12TopicNotificationEventSerialiser(
        final ConversationIdSerialiser conversationIdSerialiser,
        final Protocol12TopicSpecificationSerialiser topicSpecificationSerialiser
        ) {
        // The conversation id serialiser is passed through unchanged, and the parameter type fixes
        // the specification format to protocol 12.
        super(conversationIdSerialiser, topicSpecificationSerialiser);
    }
}
