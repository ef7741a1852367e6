package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.MessageQueuePolicy;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link MessageQueuePolicy}.
 *
 */
@Immutable
public final class MessageQueuePolicyImpl implements MessageQueuePolicy {

    /**
     * Only two instances are ever made, one per setting, and the factories return them.
     */
    private static final MessageQueuePolicy UNCONFLATED = new MessageQueuePolicyImpl(false);
    private static final MessageQueuePolicy CONFLATED = new MessageQueuePolicyImpl(true);

    /**
     * Whether the policy indicates whether the queue is conflated.
     */
    private final boolean conflated;

    /**
     * Creates an unconflated queue policy.
     *
     * @return The policy.
     */
    public static MessageQueuePolicy unconflated() {
        return UNCONFLATED;
    }

    /**
     * Creates a conflated queue policy.
     *
     * @return The policy.
     */
    public static MessageQueuePolicy conflated() {
        return CONFLATED;
    }

    /**
     * Creates a queue policy.
     *
     * @param conflated Whether the queue is conflated.
     */
    private MessageQueuePolicyImpl(boolean conflated) {
        // The constructor is private, so the two constants are the only instances.
        this.conflated = conflated;
    }

    @Override
    public boolean isConflated() {
        return conflated;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares any MessageQueuePolicyImpl by value, not only the two shared constants.
        if (!(o instanceof MessageQueuePolicyImpl)) {
            return false;
        }
        MessageQueuePolicyImpl that = (MessageQueuePolicyImpl) o;
        return conflated == that.conflated;
    }

    @Override
    public int hashCode() {
        // Matches equals, which depends only on the conflated flag.
        return Boolean.hashCode(conflated);
    }

    @Override
    public String toString() {
        return "MessageQueuePolicyImpl{" +
            "conflated=" + conflated +
            '}';
    }
}
