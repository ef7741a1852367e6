/*
 * Encodes an owned topic removal result as two 32-bit integers, the partition count then the
 * removal count.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for topic removal results for owned topics.
 *
 * @see RemoveOwnedTopicsRequest
 */
@Immutable
@CommandSerialiser(
        spec = "owned-topic-removal-result",
        valueType = OwnedTopicRemovalServiceResult.class
    )
public final class OwnedTopicRemovalServiceResultSerialiser extends AbstractSerialiser<OwnedTopicRemovalServiceResult> {

    @Override
    protected OwnedTopicRemovalServiceResult readUnchecked(InputStream in) throws IOException {
        // Both values have the same type, so nothing in the stream tells them apart; left-to-right
        // argument evaluation makes the first read the partitions and the second the removals,
        // matching write.
        return new OwnedTopicRemovalServiceResult(EncodedDataCodec.readInt32(in),
                EncodedDataCodec.readInt32(in));
    }

    @Override
    public void write(OutputStream out, OwnedTopicRemovalServiceResult value) throws IOException {
        // The order here fixes the layout that readUnchecked depends on.
        EncodedDataCodec.writeInt32(out, value.getPartitions());
        EncodedDataCodec.writeInt32(out, value.getRemovals());
    }
}
