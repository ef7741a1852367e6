package com.dortaria.diffusion.control.registration;

/**
 * Results of attempting to register a will on top-level control-group topics.
 */
public enum WillRegistrationResult {

    /**
     * Indicates that the requested will was successfully registered.
     */
    SUCCESS,

    /**
     * Indicates that the requested will conflicts with an existing registered will for a control group topic.
     */
    GROUP_CONFLICT_WITH_EXISTING_REGISTRATION,

    /**
     * Indicates that the requested will conflicts with an existing registered will for a topic in the control-group
     * topic tree.
     */
    TOPIC_TREE_CONFLICT_WITH_EXISTING_REGISTRATION
}
