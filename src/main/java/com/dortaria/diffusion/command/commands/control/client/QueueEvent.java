package com.dortaria.diffusion.command.commands.control.client;

/**
 * Queue threshold event.
 *
 */
public enum QueueEvent {

    /**
     * Configured lower message queue threshold has been crossed.
     */
    LOWER_THRESHOLD_CROSSED,

    /**
     * Configured upper message queue threshold has been crossed.
     */
    UPPER_THRESHOLD_CROSSED,
}
