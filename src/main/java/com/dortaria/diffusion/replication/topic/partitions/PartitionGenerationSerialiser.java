/*
 * Encodes a PartitionGeneration as the partition, the generation and then the file-recovery flag
 * using the shared codec. It decodes the same three fields in the same order.
 */
package com.dortaria.diffusion.replication.topic.partitions;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link PartitionGeneration}.
 */
@CommandSerialiser(spec = "partition-generation", valueType = PartitionGeneration.class)
@Immutable
public final class PartitionGenerationSerialiser extends AbstractSerialiser<PartitionGeneration> {

    @Override
    public void write(final OutputStream out, final PartitionGeneration value) throws IOException {
        // This field order is the wire format, and readUnchecked must match it exactly.
        EncodedDataCodec.writeInt32(out, value.getPartition());
        EncodedDataCodec.writeInt32(out, value.getGeneration());
        EncodedDataCodec.writeBoolean(out, value.isFileRecoveryComplete());
    }

    @Override
    protected PartitionGeneration readUnchecked(final InputStream in) throws IOException {
        // Separate locals keep the read order explicit and matching write: partition, generation,
        // then the flag.
        final int partition = EncodedDataCodec.readInt32(in);
        final int generation = EncodedDataCodec.readInt32(in);
        final boolean fileRecoveryComplete = EncodedDataCodec.readBoolean(in);
        return new PartitionGeneration(partition, generation, fileRecoveryComplete);
    }
}
