/*
 * Writes a PartitionEvent as one type byte followed by its partition generation, and reads them
 * back in that order. The generation encoding is delegated to the PartitionGenerationSerialiser
 * passed in at construction.
 */
package com.dortaria.diffusion.replication.topic.partitions;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link PartitionEvent}.
 */
@CommandSerialiser(spec = "partition-event", valueType = PartitionEvent.class)
@Immutable
public final class PartitionEventSerialiser extends AbstractSerialiser<PartitionEvent> {
    /**
     * The wire codes come from this table, not from the enum's declaration order.
     * PARTITION_RECOVERED is 1 even though it is declared third, so reordering the enum leaves the
     * wire form unchanged, but changing a code here alters it.
     */
    private static final EnumConverter<PartitionEvent.Type> TYPE_CONVERTER =
        new EnumConverter.Builder<>(PartitionEvent.Type.class)
            .bimap((byte) 0, PartitionEvent.Type.PARTITION_GAINED)
            .bimap((byte) 1, PartitionEvent.Type.PARTITION_RECOVERED)
            .bimap((byte) 2, PartitionEvent.Type.PARTITION_LOST)
            .bimap((byte) 3, PartitionEvent.Type.PARTITION_0_CONFIGURATION_RECOVERED)
            .build();

    private final PartitionGenerationSerialiser partitionGenerationSerialiser;

    /**
     * Constructor.
     *
     * @param partitionGenerationSerialiser The partition generation serialiser
     */
    public PartitionEventSerialiser(PartitionGenerationSerialiser partitionGenerationSerialiser) {
        this.partitionGenerationSerialiser = partitionGenerationSerialiser;
    }

    @Override
    public void write(final OutputStream out, final PartitionEvent value) throws IOException {
        // The type byte goes first, and readUnchecked relies on that order.
        EncodedDataCodec.writeByte(out, TYPE_CONVERTER.toByte(value.getType()));
        partitionGenerationSerialiser.write(out, value.getPartitionGeneration());
    }

    @Override
    protected PartitionEvent readUnchecked(final InputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so the type byte is read before the
        // generation, mirroring write.
        return new PartitionEvent(
            TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in)),
            partitionGenerationSerialiser.read(in)
        );
    }
}
