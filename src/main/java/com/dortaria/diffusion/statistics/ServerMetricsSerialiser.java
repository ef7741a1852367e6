/*
 * Encodes ServerMetrics as an entity count, then, for each entity, its class name, a metric count,
 * and each metric name immediately followed by its 64-bit value. Decoding splits this interleaved
 * layout back into the two parallel lists that ServerMetrics holds: names go into the entity
 * pairs, and values go into a fresh array per entity.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.LongStream;

/**
 * Serialiser for server metrics.
 *
 */
@CommandSerialiser(spec = "server-metrics", valueType = ServerMetrics.class)
public final class ServerMetricsSerialiser extends AbstractSerialiser<ServerMetrics> {

    @Override
    public void write(OutputStream out, ServerMetrics value) throws IOException {
        List<Pair<String, List<String>>> entities = value.getEntities();
        int n = entities.size();
        EncodedDataCodec.writeInt32(out, n);
        for (int i = 0; i < n; i++) {
            Pair<String, List<String>> entity = entities.get(i);
            List<String> names = entity.getSecond();
            int numberOfMetrics = names.size();
            // The value array is taken at the same index as the entity and read only up to the
            // name count. Extra values are dropped, and a shorter array throws
            // ArrayIndexOutOfBoundsException.
            long[] values = value.getValues().get(i);
            EncodedDataCodec.writeString(out, entity.getFirst());
            EncodedDataCodec.writeInt32(out, numberOfMetrics);
            for (int j = 0; j < numberOfMetrics; j++) {
                EncodedDataCodec.writeString(out, names.get(j));
                EncodedDataCodec.writeInt64(out, values[j]);
            }
        }
    }

    @Override
    protected ServerMetrics readUnchecked(InputStream in) throws IOException {
        // Counts go through readLength, so a negative number fails with IOException instead of
        // silently producing zero entries.
        int n = readLength(in);
        List<Pair<String, List<String>>> entities = new ArrayList<>();
        List<long[]> values = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String entityClassName = EncodedDataCodec.readString(in);
            int numberOfMetrics = readLength(in);
            List<String> metricNames = new ArrayList<>();
            LongStream.Builder metricValues = LongStream.builder();
            for (int j = 0; j < numberOfMetrics; j++) {
                metricNames.add(EncodedDataCodec.readString(in));
                metricValues.add(EncodedDataCodec.readInt64(in));
            }
            // Names and values for one entity are appended at the same index i, which keeps the
            // entity list and value list aligned.
            entities.add(Pair.of(entityClassName, metricNames));
            values.add(metricValues.build().toArray());
        }
        return new ServerMetrics(entities, values);
    }

    private static int readLength(InputStream in) throws IOException {
        int length = EncodedDataCodec.readInt32(in);
        if (length < 0) {
            throw new IOException("Negative length: " + length);
        }
        return length;
    }
}
