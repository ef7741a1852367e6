/*
 * Registers the TopicAddRequest serialiser under the protocol 14 spec. It keeps the inherited
 * path-then-specification layout and pins the specification to the protocol 14 format.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

/**
 * Protocol version 14 serialiser for {@link TopicAddRequest}s.
 */
@CommandSerialiser(spec = "protocol14-topic-add-request", valueType = TopicAddRequest.class)
public final class Protocol14TopicAddRequestSerialiser extends AbstractTopicAddRequestSerialiser {

    /**
     * Constructor.
     *
     * @param topicSpecificationSerialiser the {@link Protocol14TopicSpecificationSerialiser}.
     */
    public Protocol14TopicAddRequestSerialiser(final Protocol14TopicSpecificationSerialiser topicSpecificationSerialiser) {
        // The parameter type restricts the base class to the protocol 14 specification serialiser.
        super(topicSpecificationSerialiser);
    }
}
