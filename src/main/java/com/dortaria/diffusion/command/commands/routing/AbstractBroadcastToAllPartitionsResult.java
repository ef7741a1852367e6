package com.dortaria.diffusion.command.commands.routing;

import net.jcip.annotations.Immutable;

/**
 * Base class for the result of a request broadcast to all partitions of a cluster.
 */
@Immutable
public abstract class AbstractBroadcastToAllPartitionsResult {

    /**
     * The number of partitions that handled the request.
     */
    private final int partitions;

    /**
     * Constructor.
     *
     * @param partitions the number of partitions that handled the request
     */
    protected AbstractBroadcastToAllPartitionsResult(int partitions) {
        this.partitions = partitions;
    }

    /**
     * @return the number of partitions that handled the request
     */
    public int getPartitions() {
        return partitions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison means two different subclasses with the same partition count are
        // unequal. Fields added by a subclass are ignored unless that subclass overrides equals.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return partitions == ((AbstractBroadcastToAllPartitionsResult) o).partitions;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the value itself, so 3 partitions hash to 3 whatever the
        // subclass.
        return Integer.hashCode(partitions);
    }

    @Override
    public String toString() {
        // The runtime subclass name is printed, for example "Sub{partitions=3}" for a subclass
        // named Sub.
        return getClass().getSimpleName() + "{partitions=" + partitions + '}';
    }
}
