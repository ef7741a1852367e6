/*
 * Sets up the shared topic specification encoding for protocol 14. It differs from the protocol 12
 * serialiser only in its type-to-byte table, TopicTypeCodes.TOPIC_TYPES_WITH_UNKNOWN_CODE.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicSpecification} for use by protocol version 14
 */
@CommandSerialiser(
    spec = "protocol14-topic-specification",
    valueType = TopicSpecification.class
)
@Immutable
public final class Protocol14TopicSpecificationSerialiser
    extends AbstractTopicSpecificationSerialiser {
    public Protocol14TopicSpecificationSerialiser() {
        super(TopicTypeCodes.TOPIC_TYPES_WITH_UNKNOWN_CODE.converter());
    }
}
