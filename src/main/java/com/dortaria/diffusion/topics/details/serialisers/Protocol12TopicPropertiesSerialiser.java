/*
 * Gives the shared topic-properties serialiser a converter that assigns byte codes to seven of the
 * twelve keys listed and declares the other five unmapped.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.topics.details.TopicProperties;

import net.jcip.annotations.Immutable;

/**
 * Serialises topic properties (protocol version 12).
 *
 */
@Immutable
public final class Protocol12TopicPropertiesSerialiser extends AbstractTopicPropertiesSerialiser {

    /**
     * Constructor.
     */
    public Protocol12TopicPropertiesSerialiser() {
        // Only mapped keys are written. For example, properties holding VALIDATE_VALUES and
        // CONFLATION encode as count 1, then byte 0x1F and its string, because CONFLATION is
        // declared unmapped here.
        super(new EnumConverter.Builder<TopicProperties.Key>(TopicProperties.Key.class)

            // Mapped
            .bimap(0x1E, TopicProperties.Key.PUBLISH_VALUES_ONLY)
            .bimap(0x1F, TopicProperties.Key.VALIDATE_VALUES)
            .bimap(0x02, TopicProperties.Key.TIME_SERIES_EVENT_VALUE_TYPE)
            .bimap(0x03, TopicProperties.Key.TIME_SERIES_RETAINED_RANGE)
            .bimap(0x04, TopicProperties.Key.TIME_SERIES_SUBSCRIPTION_RANGE)
            .bimap(0x05, TopicProperties.Key.SCHEMA)
            .bimap(0x06, TopicProperties.Key.DONT_RETAIN_VALUE)

            // Unmapped
            .unmapped(TopicProperties.Key.PERSISTENT)
            .unmapped(TopicProperties.Key.REMOVAL)
            .unmapped(TopicProperties.Key._CREATOR)
            .unmapped(TopicProperties.Key.OWNER)
            .unmapped(TopicProperties.Key.CONFLATION)
            .build());
    }

}
