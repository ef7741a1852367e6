/*
 * Sets up the shared topic specification encoding for protocol 12. It differs from the protocol 14
 * serialiser only in the table that maps topic types to bytes, which here is
 * TopicTypeCodes.TOPIC_TYPES.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicSpecification} for use by protocol version 12
 */
@CommandSerialiser(
    spec = "protocol12-topic-specification",
    valueType = TopicSpecification.class
)
@Immutable
public final class Protocol12TopicSpecificationSerialiser
    extends AbstractTopicSpecificationSerialiser {
    public Protocol12TopicSpecificationSerialiser() {
        super(TopicTypeCodes.TOPIC_TYPES.converter());
    }
}
