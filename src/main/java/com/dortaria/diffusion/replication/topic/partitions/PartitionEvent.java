package com.dortaria.diffusion.replication.topic.partitions;

import net.jcip.annotations.Immutable;

/**
 * An event that indicates the state of a partition.
 */
@Immutable
public final class PartitionEvent {

    /**
     * Partition event type enum.
     */
    public enum Type {
        /**
         * The session gained leadership for a partition.
         */
        PARTITION_GAINED,
        /**
         * Partition 0 configuration was recovered.
         */
        PARTITION_0_CONFIGURATION_RECOVERED,
        /**
         * The partition was recovered.
         */
        PARTITION_RECOVERED,
        /**
         * The session lost leadership for a partition.
         */
        PARTITION_LOST
    }

    private final Type type;
    private final PartitionGeneration partitionGeneration;

    /**
     * Constructor.
     *
     * @param type The type of event
     * @param partitionGeneration The partition generation
     */
    public PartitionEvent(Type type, PartitionGeneration partitionGeneration) {
        this.type = type;
        this.partitionGeneration = partitionGeneration;
    }

    /**
     * @return The event type
     */
    public Type getType() {
        return type;
    }

    /**
     * @return The partition generation
     */
    public PartitionGeneration getPartitionGeneration() {
        return partitionGeneration;
    }

    @Override
    public int hashCode() {
        // Both fields are dereferenced here, so a null type or generation throws. equals makes the
        // same assumption.
        return 31 * type.hashCode() + partitionGeneration.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (! (o instanceof PartitionEvent)) {
            return false;
        }
        final PartitionEvent other = (PartitionEvent) o;
        // Two events are equal only if both the type and the complete generation match, including
        // the file recovery flag.
        return type.equals(other.type) && partitionGeneration.equals(other.partitionGeneration);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '(' + type + ", " + partitionGeneration + ')';
    }
}
