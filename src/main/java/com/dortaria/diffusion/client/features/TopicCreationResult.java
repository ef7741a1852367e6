package com.dortaria.diffusion.client.features;

/**
 * The result of an operation that may add a topic.
 *
 */
public enum TopicCreationResult {
    /** The topic was added. */
    CREATED,

    /** A topic with the same specification already exists. */
    EXISTS
}
