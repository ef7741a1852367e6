/*
 * Encodes a list of topic views as a counted sequence via readList and writeCollection, with
 * readView and writeView passed as method references for each element. Each view is name,
 * specification, then its role strings, the same per-view layout CreateTopicViewResultSerialiser
 * uses, so the two must change together.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Serialiser for {@link ListTopicViewsResult}.
 */
@CommandSerialiser(spec = "list-topic-views-result",
valueType = ListTopicViewsResult.class)
public final class ListTopicViewsResultSerialiser
    extends AbstractSerialiser<ListTopicViewsResult> {
    @Override
    protected ListTopicViewsResult readUnchecked(InputStream in) throws IOException {
        return new ListTopicViewsResult(readList(in, this::readView));
    }

    private TopicView readView(InputStream in) throws IOException {
        final String name = EncodedDataCodec.readString(in);
        final String specification = EncodedDataCodec.readString(in);
        // Roles become a HashSet, so duplicate names collapse and their written order is not kept.
        final Set<String> roles = new HashSet<>(readStrings(in));
        return new TopicViewImpl(name, specification, roles);
    }

    @Override
    public void write(OutputStream out, ListTopicViewsResult value) throws IOException {
        // An empty view list is written as an empty collection and reads back as an empty result.
        writeCollection(out, this::writeView, value.getViews());
    }

    private void writeView(OutputStream out, TopicView view) throws IOException {
        EncodedDataCodec.writeString(out, view.getName());
        EncodedDataCodec.writeString(out, view.getSpecification());
        writeStrings(out, view.getRoles());
    }
}
