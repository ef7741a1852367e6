/*
 * Gives the shared topic-properties serialiser a converter that assigns a byte code to each of the
 * twelve keys listed, with none declared unmapped.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.topics.details.TopicProperties;

import net.jcip.annotations.Immutable;

/**
 * Serialises topic properties (protocol version 14).
 *
 */
@Immutable
public final class Protocol14TopicPropertiesSerialiser extends AbstractTopicPropertiesSerialiser {

    /**
     * Constructor.
     */
    public Protocol14TopicPropertiesSerialiser() {
        // Codes 0x1E, 0x1F and 0x02 to 0x06 are the same as in the protocol 12 table, so those
        // pairs decode to the same keys under either converter. Codes 0x07 to 0x0B carry the five
        // keys that table leaves unmapped.
        super(new EnumConverter.Builder<TopicProperties.Key>(TopicProperties.Key.class)

            // Mapped
            .bimap(0x1E, TopicProperties.Key.PUBLISH_VALUES_ONLY)
            .bimap(0x1F, TopicProperties.Key.VALIDATE_VALUES)
            .bimap(0x02, TopicProperties.Key.TIME_SERIES_EVENT_VALUE_TYPE)
            .bimap(0x03, TopicProperties.Key.TIME_SERIES_RETAINED_RANGE)
            .bimap(0x04, TopicProperties.Key.TIME_SERIES_SUBSCRIPTION_RANGE)
            .bimap(0x05, TopicProperties.Key.SCHEMA)
            .bimap(0x06, TopicProperties.Key.DONT_RETAIN_VALUE)
            .bimap(0x07, TopicProperties.Key.PERSISTENT)
            .bimap(0x08, TopicProperties.Key.REMOVAL)
            .bimap(0x09, TopicProperties.Key._CREATOR)
            .bimap(0x0A, TopicProperties.Key.CONFLATION)
            .bimap(0x0B, TopicProperties.Key.OWNER)

            .build());
    }

}
