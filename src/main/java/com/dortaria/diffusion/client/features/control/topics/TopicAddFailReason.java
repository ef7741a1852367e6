package com.dortaria.diffusion.client.features.control.topics;

/**
 * The reason a topic could not be added.
 */
public enum TopicAddFailReason {
    /**
     * A topic of the same specification already exists.
     */
    EXISTS,
    /**
     * A topic of a different specification already exists.
     */
    EXISTS_MISMATCH,
    /**
     * The topic path is invalid.
     */
    INVALID_NAME,
    /**
     * The topic specification is invalid.
     */
    INVALID_DETAILS,
    /**
     * The session lacks the permission to add the topic.
     */
    PERMISSIONS_FAILURE,
    /**
     * The parent topic is incompatible.
     */
    INCOMPATIBLE_PARENT,
    /**
     * An incompatible topic already exists.
     */
    EXISTS_INCOMPATIBLE,
    /**
     * The cluster was repartitioning.
     */
    CLUSTER_REPARTITION,
    /**
     * The licensed number of topics was exceeded.
     */
    EXCEEDED_LICENSE_LIMIT,
    /**
     * An unexpected error occurred.
     */
    UNEXPECTED_ERROR
}
