package com.dortaria.diffusion.topics.update.update.stream;

import net.jcip.annotations.Immutable;

/**
 * Output stream identifier. This identifies a stream that allows updates to a
 * single topic.
 */
@Immutable
public final class UpdateStreamId {
    /**
     * A non-clustered id has partition and generation set to 0. A clustered id is marked by the
     * clustered flag, not by those values.
     */
    private final int topicId;
    private final int instanceId;
    private final int partitionId;
    private final int generationId;
    private final boolean clustered;

    /**
     * Constructor.
     *
     * @param topicId The topic id.
     * @param instanceId The instance id.
     */
    public UpdateStreamId(int topicId,
            int instanceId) {
        // The two-argument form marks the id as not clustered and zeroes the partition and
        // generation ids.
        this.topicId = topicId;
        this.instanceId = instanceId;
        this.partitionId = 0;
        this.generationId = 0;
        this.clustered = false;
    }

    /**
     * Constructor.
     *
     * @param topicId The topic id.
     * @param instanceId The instance id.
     * @param partitionId The partition id.
     * @param generationId The generation id.
     */
    public UpdateStreamId(int topicId,
            int instanceId, int partitionId, int generationId) {
        // The four-argument form is always clustered, even when the partition and generation ids
        // are 0.
        this.topicId = topicId;
        this.instanceId = instanceId;
        this.partitionId = partitionId;
        this.generationId = generationId;
        this.clustered = true;
    }

    /**
     * @return the topic id.
     */
    public int getTopicId() {
        return topicId;
    }

    /**
     * @return the instance id.
     */
    public int getInstanceId() {
        return instanceId;
    }

    /**
     * @return the partition id.
     */
    public int getPartitionId() {
        return partitionId;
    }

    /**
     * @return the generation id.
     */
    public int getGenerationId() {
        return generationId;
    }

    /**
     * @return is the server clustered or standalone ?
     */
    public boolean isClustered() {
        return clustered;
    }

    @Override
    public boolean equals(
            Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final UpdateStreamId streamId = (UpdateStreamId) o;

        if (getTopicId() != streamId.getTopicId()) {
            return false;
        }
        if (getInstanceId() != streamId.getInstanceId()) {
            return false;
        }
        // clustered is not compared. A non-clustered id therefore equals a clustered id with
        // partition 0 and generation 0, even though the two serialise differently.
        if (partitionId != streamId.partitionId) {
            return false;
        }
        return generationId == streamId.generationId;
    }

    @Override
    public int hashCode() {
        int result = topicId;
        result = 31 * result + instanceId;
        // Generation is hashed before partition, in a different order from equals. That still
        // agrees with equals, because the same fields are used.
        result = 31 * result + generationId;
        result = 31 * result + partitionId;
        return result;
    }

    @Override
    public String toString() {
        // The partition and generation ids are shown only for clustered ids.
        if(this.clustered) {
            return "UpdateStreamId[topicId=" +
            topicId +
            ", instanceId=" +
            instanceId +
            ", partitionId=" +
            partitionId +
            ", generationId=" +
            generationId +
            ']';
        } else {
            return "UpdateStreamId[topicId=" +
            topicId +
            ", instanceId=" +
            instanceId
                + ']';
        }
    }
}
