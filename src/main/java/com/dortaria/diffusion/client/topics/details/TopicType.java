package com.dortaria.diffusion.client.topics.details;

/**
 * Topic types supported by Diffusion.
 */
public enum TopicType {
    /** A routing topic type */
    ROUTING,

    /** A JSON topic type */
    JSON,

    /** A binary topic type */
    BINARY,

    /** A RecordV2 topic type */
    RECORD_V2,

    /** A double topic type */
    DOUBLE,

    /** An int64 topic type */
    INT64,

    /** A string topic type */
    STRING,

    /**
     *  A Time Series topic type
     */
    TIME_SERIES,

    /**
     * Placeholder type used when the topic type received from the server is not
     * known in this version of the API.
     */
    UNKNOWN_TOPIC_TYPE
}
