/*
 * Registers the TopicAddRequest serialiser under the protocol 12 spec. It keeps the inherited
 * path-then-specification layout and pins the specification to the protocol 12 format.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.topics.details.Protocol12TopicSpecificationSerialiser;

/**
 * Protocol version 12 serialiser for {@link TopicAddRequest}s.
 */
@CommandSerialiser(spec = "protocol12-topic-add-request", valueType = TopicAddRequest.class)
public final class Protocol12TopicAddRequestSerialiser extends AbstractTopicAddRequestSerialiser {

    /**
     * Constructor.
     *
     * @param topicSpecificationSerialiser the {@link Protocol12TopicSpecificationSerialiser}.
     */
    public Protocol12TopicAddRequestSerialiser(final Protocol12TopicSpecificationSerialiser topicSpecificationSerialiser) {
        // The parameter type restricts the base class to the protocol 12 specification serialiser.
        super(topicSpecificationSerialiser);
    }
}
