/*
 * Encodes MeasuredEntityClassMetrics as the list of metric names followed by a map from dimension
 * lists to inner maps, where each inner map pairs a string-list key with an array of longs.
 * Writing nests three levels (outer map, inner LongValuesMap, long array). Reading runs matching
 * helpers in the same order and rebuilds each inner map as a LongValuesMap, so equality on the
 * decoded value compares array contents.
 */
package com.dortaria.diffusion.statistics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.stream.LongStream;

/**
 * Serialiser for {@link MeasuredEntityClassMetrics}.
 *
 */
@CommandSerialiser(spec = "measured-entity-class-metrics", valueType = MeasuredEntityClassMetrics.class)
public final class MeasuredEntityClassMetricsSerialiser extends AbstractSerialiser<MeasuredEntityClassMetrics> {
    @Override
    public void write(OutputStream out, MeasuredEntityClassMetrics value) throws IOException {
        writeStrings(out, value.getMetricNames());
        writeMap(
                out,
                AbstractSerialiser::writeStrings,
                MeasuredEntityClassMetricsSerialiser::writeDimensionValuesToMetricValues,
                value.getValues());
    }

    private static void writeDimensionValuesToMetricValues(
            OutputStream out,
            LongValuesMap<List<String>> dimensionValuesToMetricValues) throws IOException {
        writeMap(
                out,
                AbstractSerialiser::writeStrings,
                MeasuredEntityClassMetricsSerialiser::writeMetricValues,
                dimensionValuesToMetricValues);
    }

    /**
     * Each array is written as a 32-bit count followed by that many 64-bit values, so an empty
     * array writes only the count 0.
     */
    private static void writeMetricValues(OutputStream out, long[] values) throws IOException {
        EncodedDataCodec.writeInt32(out, values.length);
        for (long v : values) {
            EncodedDataCodec.writeInt64(out, v);
        }
    }

    @Override
    protected MeasuredEntityClassMetrics readUnchecked(InputStream in) throws IOException {
        return new MeasuredEntityClassMetrics(
                readStrings(in),
                readMap(
                        in,
                        AbstractSerialiser::readStrings,
                        MeasuredEntityClassMetricsSerialiser::readDimensionValuesToMetricValues));
    }

    private static LongValuesMap<List<String>> readDimensionValuesToMetricValues(InputStream in) throws IOException {
        // Passing LongValuesMap::new as the map factory gives the decoded inner maps the exact
        // type that the MeasuredEntityClassMetrics constructor takes.
        return readMap(
                in,
                AbstractSerialiser::readStrings,
                MeasuredEntityClassMetricsSerialiser::readMetricValues,
                LongValuesMap::new);
    }

    private static long[] readMetricValues(InputStream in) throws IOException {
        int n = EncodedDataCodec.readInt32(in);
        // Without this check a negative count would skip the loop and silently yield an empty
        // array; here it is rejected as a stream error instead.
        if (n < 0) {
            throw new IOException("Negative array length: " + n);
        }
        LongStream.Builder values = LongStream.builder();
        for (int i = 0; i < n; i++) {
            values.add(EncodedDataCodec.readInt64(in));
        }
        // Values are appended in stream order, so a count of 3 followed by 4, 5 and 6 yields the
        // array [4, 5, 6].
        return values.build().toArray();
    }
}
