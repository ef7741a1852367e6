/*
 * Encodes an update stream identifier as exactly four 32-bit integers in both the clustered and
 * standalone forms. The fields are topic id, instance id, a partition field and a generation
 * field. In the partition field, 0 marks a standalone identifier and any other value marks a
 * clustered one. readUnchecked uses that field to choose which UpdateStreamId constructor to call.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An {@link AbstractSerialiser} for {@link UpdateStreamId} instances.
 */
@CommandSerialiser(
        spec = "update-stream-id",
        valueType = UpdateStreamId.class)
public final class UpdateStreamIdSerialiser extends AbstractSerialiser<UpdateStreamId> {
    @Override
    protected UpdateStreamId readUnchecked(
            InputStream in) throws IOException {
        final int topicId = EncodedDataCodec.readInt32(in);
        final int instanceId = EncodedDataCodec.readInt32(in);
        // The third integer is the partition id plus one, so it can use 0 to mean standalone.
        final int serialisedPartitionId = EncodedDataCodec.readInt32(in);

        // A nonzero partition field is the only sign that the identifier is clustered.
        boolean clustered = serialisedPartitionId != 0;

        if (clustered) {
            // The offset added by write is removed here. For example, a stored 1 yields partition
            // 0.
            final int partitionId = serialisedPartitionId - 1;
            final int generationId = EncodedDataCodec.readInt32(in);
            return new UpdateStreamId(topicId, instanceId, partitionId, generationId);
        } else {
            // ignore generation
            EncodedDataCodec.readInt32(in);
            // The generation integer is still read so that the whole four-integer record is
            // consumed.
            return new UpdateStreamId(topicId, instanceId);
        }
    }

    @Override
    public void write(OutputStream out, UpdateStreamId streamId) throws IOException {
        EncodedDataCodec.writeInt32(out, streamId.getTopicId());
        EncodedDataCodec.writeInt32(out, streamId.getInstanceId());
        if(streamId.isClustered()) {
            // One is added so that partition 0 is written as 1 and stays distinct from the
            // standalone marker.
            EncodedDataCodec.writeInt32(out, streamId.getPartitionId() + 1);
            EncodedDataCodec.writeInt32(out, streamId.getGenerationId());
        } else {
            // A standalone identifier writes zeros for both the partition and generation fields,
            // keeping the record at four integers.
            EncodedDataCodec.writeInt32(out, 0);
            EncodedDataCodec.writeInt32(out, 0);
        }
    }
}
