/*
 * Immutable result pairing a partition count, held by the superclass, with a count of topics
 * removed; equality and hashing cover both the inherited state and the removal count.
 */
package com.dortaria.diffusion.command.commands.routing;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Result of removing owned topics across all partitions.
 *
 * @see RemoveOwnedTopicsRequest
 */
@Immutable
public final class OwnedTopicRemovalServiceResult extends AbstractBroadcastToAllPartitionsResult {
    private final int removals;

    /**
     * Constructor.
     *
     * @param partitions
     * @param removals
     */
    public OwnedTopicRemovalServiceResult(int partitions, int removals) {
        super(partitions);
        this.removals = removals;
    }

    /**
     * @return the removals
     */
    public int getRemovals() {
        return removals;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Delegates the inherited comparison to the superclass before checking removals, so two
        // results are equal only when that check and the removal count both match.
        if (!super.equals(o)) {
            return false;
        }
        OwnedTopicRemovalServiceResult that = (OwnedTopicRemovalServiceResult) o;
        return removals == that.removals;
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with removals through Objects.hash, matching the state that
        // equals compares.
        return Objects.hash(super.hashCode(), removals);
    }

    @Override
    public String toString() {
        return "OwnedTopicRemovalServiceResult{" +
            "partitions=" + getPartitions() +
            ", removals=" + removals +
            '}';
    }
}
