/*
 * Pairs the topic specification info layout with the protocol 14 specification serialiser and tags
 * the class with a command spec name and TopicSpecificationInfo as its value type.
 */
package com.dortaria.diffusion.topics.info;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Topic specification info serialiser (protocol version 14).
 *
 */
@Immutable
@CommandSerialiser(spec = "protocol14-topic-specification-info", valueType = TopicSpecificationInfo.class)
public final class Protocol14TopicSpecificationInfoSerialiser
        extends AbstractTopicSpecificationInfoSerialiser {

    /**
     * Construct.
     *
     * @param topicSpecificationSerialiser the topic specification serialiser
     */
    public Protocol14TopicSpecificationInfoSerialiser(Protocol14TopicSpecificationSerialiser topicSpecificationSerialiser) {
        // Because the parameter has the concrete protocol 14 type, a specification serialiser from
        // another protocol cannot be passed in.
        super(topicSpecificationSerialiser);
    }
}
