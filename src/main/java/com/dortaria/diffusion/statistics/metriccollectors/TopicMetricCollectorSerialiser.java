/*
 * Writes a TopicMetricCollector as name, export flag, topic selector and group-by-type flag
 * through EncodedDataCodec, and readUnchecked reads the same four values back in that order. The
 * order differs from the session serialiser, so the two formats are not interchangeable and each
 * reader must mirror its own writer.
 */
package com.dortaria.diffusion.statistics.metriccollectors;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for TopicMetricCollector.
 */
@Immutable
@CommandSerialiser(
    spec = "topic-metric-collector",
    valueType = TopicMetricCollector.class)
public final class TopicMetricCollectorSerialiser extends AbstractSerialiser<TopicMetricCollector> {

    @Override
    public void write(OutputStream out, TopicMetricCollector value) throws IOException {
        EncodedDataCodec.writeString(out, value.getName());
        EncodedDataCodec.writeBoolean(out, value.isExportToPrometheus());
        EncodedDataCodec.writeString(out, value.getTopicSelector());
        EncodedDataCodec.writeBoolean(out, value.isGroupByTopicType());
    }

    @Override
    protected TopicMetricCollector readUnchecked(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final boolean exportToPrometheus = EncodedDataCodec.readBoolean(in);
        final String topicSelector = EncodedDataCodec.readString(in);
        final boolean groupByTopicType = EncodedDataCodec.readBoolean(in);
        // Rebuilding through the constructor reapplies its empty-name check to decoded data.
        return new TopicMetricCollector(
            name, exportToPrometheus, topicSelector, groupByTopicType);
    }
}
