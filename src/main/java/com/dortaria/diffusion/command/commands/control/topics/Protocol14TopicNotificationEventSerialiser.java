/*
 * Registers the TopicNotificationEvent serialiser under the protocol 14 spec. The inherited
 * four-field layout is kept, and only the trailing topic specification uses the protocol 14
 * format.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Protocol version 14 serialiser for topic notification events.
 */
@Immutable
@CommandSerialiser(spec = "protocol14-topic-notification-event", valueType = TopicNotificationEvent.class)
public final class Protocol14TopicNotificationEventSerialiser extends AbstractTopicNotificationEventSerialiser {

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser The {@link ConversationIdSerialiser}
     * @param topicSpecificationSerialiser the {@link Protocol14TopicSpecificationSerialiser}
     */
    public Protocol14TopicNotificationEventSerialiser(
        final ConversationIdSerialiser conversationIdSerialiser,
        final Protocol14TopicSpecificationSerialiser topicSpecificationSerialiser
        ) {
        // The conversation id serialiser is passed through unchanged, and the parameter type fixes
        // the specification format to protocol 14.
        super(conversationIdSerialiser, topicSpecificationSerialiser);
    }
}
