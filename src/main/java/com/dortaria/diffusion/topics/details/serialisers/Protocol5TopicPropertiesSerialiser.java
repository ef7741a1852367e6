/*
 * Gives the shared topic-properties serialiser a converter that maps only two of the twelve keys
 * listed, to 0x1E and 0x1F, and declares the other ten unmapped.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.topics.details.TopicProperties;

import net.jcip.annotations.Immutable;

/**
 * Serialises topic properties (protocol version 5).
 *
 */
@Immutable
public final class Protocol5TopicPropertiesSerialiser extends AbstractTopicPropertiesSerialiser {

    /**
     * Constructor.
     */
    public Protocol5TopicPropertiesSerialiser() {
        // For example, properties holding PUBLISH_VALUES_ONLY and SCHEMA encode as count 1, then
        // byte 0x1E and its string. On read, a pair carrying 0x05, which protocol 12 gives to
        // SCHEMA, matches no key here and is dropped.
        super(new EnumConverter.Builder<TopicProperties.Key>(TopicProperties.Key.class)

            // Mapped
            .bimap(0x1E, TopicProperties.Key.PUBLISH_VALUES_ONLY)
            .bimap(0x1F, TopicProperties.Key.VALIDATE_VALUES)

            // Unmapped
            .unmapped(TopicProperties.Key.TIME_SERIES_EVENT_VALUE_TYPE)
            .unmapped(TopicProperties.Key.TIME_SERIES_RETAINED_RANGE)
            .unmapped(TopicProperties.Key.TIME_SERIES_SUBSCRIPTION_RANGE)
            .unmapped(TopicProperties.Key.SCHEMA)
            .unmapped(TopicProperties.Key.DONT_RETAIN_VALUE)
            .unmapped(TopicProperties.Key.PERSISTENT)
            .unmapped(TopicProperties.Key.REMOVAL)
            .unmapped(TopicProperties.Key._CREATOR)
            .unmapped(TopicProperties.Key.OWNER)
            .unmapped(TopicProperties.Key.CONFLATION)

            .build());
    }

}
