package com.dortaria.diffusion.command.commands;

import net.jcip.annotations.Immutable;

/**
 * The sole instance represents a request to set topic details to the
 * "full" level on all topic notifications for all subscriptions to topics.
 *
 */
@Immutable
public final class SetTopicDetailsLevelRequest {

    /**
     * Sole instance; with no equals override, identity comparison against this constant is how it
     * is recognised.
     */
    public static final SetTopicDetailsLevelRequest FULL = new SetTopicDetailsLevelRequest();

    /**
     * Private constructor to control instances.
     */
    private SetTopicDetailsLevelRequest() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
