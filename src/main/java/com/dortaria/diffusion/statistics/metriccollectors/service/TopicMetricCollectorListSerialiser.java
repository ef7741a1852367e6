/*
 * Serialises a TopicMetricCollectorList as a collection whose elements are each encoded by the
 * injected TopicMetricCollectorSerialiser. Writing and reading both go through that one element
 * serialiser, so the per-collector field order defined there governs every entry in the list.
 */
package com.dortaria.diffusion.statistics.metriccollectors.service;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for TopicMetricCollectorList.
 */
@Immutable
@CommandSerialiser(
    spec = "topic-metric-collectors",
    valueType = TopicMetricCollectorList.class)
public final class TopicMetricCollectorListSerialiser extends AbstractSerialiser<TopicMetricCollectorList> {

    /**
     * Supplied by the constructor and reused for every element in both directions.
     */
    private final TopicMetricCollectorSerialiser topicMetricCollectorSerialiser;

    public TopicMetricCollectorListSerialiser(final TopicMetricCollectorSerialiser topicMetricCollectorSerialiser) {
        this.topicMetricCollectorSerialiser = topicMetricCollectorSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicMetricCollectorList value) throws IOException {
        writeCollection(out, topicMetricCollectorSerialiser, value.getCollectors());
    }

    @Override
    protected TopicMetricCollectorList readUnchecked(InputStream in) throws IOException {
        // Decodes each entry with the same element serialiser used by write, then wraps the
        // resulting list.
        return new TopicMetricCollectorList(readList(in, topicMetricCollectorSerialiser));
    }
}
