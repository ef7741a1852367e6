package com.dortaria.diffusion.client.topics.details.impl;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

/**
 * The known topic types and their bidirectional mapping to byte codes.
 *
 */
public enum TopicTypeCodes {

    /**
     * The known topic types and their mappings; any unmapped code is converted
     * to {@link TopicType#UNKNOWN_TOPIC_TYPE}.
     */
    TOPIC_TYPES(
        allCodes()
            .unmapped(TopicType.UNKNOWN_TOPIC_TYPE)),

    /**
     * As {@link #TOPIC_TYPES}, but with no conversion for unmapped codes.
     */
    TOPIC_TYPES_WITH_UNKNOWN_CODE(
        allCodes());

    /**
     * This builder is shared by both codesets so their code-to-type pairs stay the same. A fresh
     * builder is returned on each call, so adding unmapped() for TOPIC_TYPES does not affect the
     * other constant.
     */
    private static EnumConverter.Builder<TopicType> allCodes() {
        return
            new EnumConverter.Builder<TopicType>(TopicType.class)
                .bimap((byte) 12, TopicType.ROUTING)
                .bimap((byte) 14, TopicType.BINARY)
                .bimap((byte) 15, TopicType.JSON)
                .bimap((byte) 16, TopicType.TIME_SERIES)
                .bimap((byte) 17, TopicType.STRING)
                .bimap((byte) 18, TopicType.INT64)
                .bimap((byte) 19, TopicType.DOUBLE)
                .bimap((byte) 20, TopicType.RECORD_V2)
                .bimap((byte) 21, TopicType.UNKNOWN_TOPIC_TYPE);
    }

    /**
     * Additional topic type codes that have no {@link TopicType} mapping.
     */
    public static final byte
        STATELESS = 1,
        /**
         * STATELESS and SLAVE have no TopicType, so these codes are absent from the converters.
         * TOPIC_TYPES decodes them to UNKNOWN_TOPIC_TYPE, while TOPIC_TYPES_WITH_UNKNOWN_CODE
         * leaves them to EnumConverter's default handling.
         */
        SLAVE = 7;

    private EnumConverter<TopicType> converter;

    /**
     * The builder is converted once, at enum initialisation, and each constant keeps its own
     * converter.
     */
    private TopicTypeCodes(EnumConverter.Builder<TopicType> builder) {
        this.converter = builder.build();
    }

    /**
     * @return the converter for this codeset.
     */
    public EnumConverter<TopicType> converter() {
        return this.converter;
    }
}
