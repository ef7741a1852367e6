package com.dortaria.diffusion.replication.topic.partitions;

import net.jcip.annotations.Immutable;

/**
 * A partition together with its generation and file recovery state.
 */
@Immutable
public final class PartitionGeneration {

    private final int partition;
    private final int generation;
    private final boolean fileRecoveryComplete;

    /**
     * Constructor.
     *
     * @param partition The partition id
     * @param generation The generation
     * @param fileRecoveryComplete True if file based recovery has completed
     */
    public PartitionGeneration(int partition, int generation, boolean fileRecoveryComplete) {
        this.partition = partition;
        this.generation = generation;
        this.fileRecoveryComplete = fileRecoveryComplete;
    }

    /**
     * @return The partition id
     */
    public int getPartition() {
        return partition;
    }

    /**
     * @return The partition generation
     */
    public int getGeneration() {
        return generation;
    }

    /**
     * @return True if file based recovery is complete for the partition
     */
    public boolean isFileRecoveryComplete() {
        return fileRecoveryComplete;
    }

    @Override
    public int hashCode() {
        // For example, partition 2, generation 5, flag true gives (2*31+5)*31+1231, which is 3308.
        int result = partition;
        result = 31 * result + generation;
        result = 31 * result + Boolean.hashCode(fileRecoveryComplete);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PartitionGeneration)) {
            return false;
        }
        final PartitionGeneration other = (PartitionGeneration) o;
        // Partitions with the same ids but a different file recovery state count as different
        // generations.
        return partition == other.partition
            && generation == other.generation
            && fileRecoveryComplete == other.fileRecoveryComplete;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
            + '['
            + partition
            + ", " + generation
            + ", " + fileRecoveryComplete
            + ']';
    }
}
