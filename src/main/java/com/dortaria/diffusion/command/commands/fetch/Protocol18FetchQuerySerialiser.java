/*
 * Encodes fetch queries as the shared fields followed by deep-branch depth, deep-branch limit and
 * the unpublished-delayed-topics flag, and reads them back in that order. It is the only one of
 * the four query serialisers here that carries that flag across the wire.
 */
package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Serialises a {@link FetchQuery} command for the Control Service for Protocol
 * 18 clients.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "protocol18-fetch-query",
    valueType = FetchQuery.class)
public final class Protocol18FetchQuerySerialiser
    extends AbstractFetchQuerySerialiser {

    @Override
    public void write(OutputStream out, FetchQuery query) throws IOException {

        super.write(out, query);

        EncodedDataCodec.writeInt32(out, query.getDeepBranchDepth());
        EncodedDataCodec.writeInt32(out, query.getDeepBranchLimit());
        // The flag is the final field, and readers of this form expect it right after the two
        // int32 values.
        EncodedDataCodec.writeBoolean(out, query.isWithUnpublishedDelayedTopics());
    }

    @Override
    protected FetchQuery completeRead(
        InputStream in,
        String selector,
        FetchRange range,
        Set<TopicType> topicTypes,
        boolean withValues,
        boolean withProperties,
        int limit,
        int maximumResultSize) throws IOException {

        final int deepBranchDepth = EncodedDataCodec.readInt32(in);
        final int deepBranchLimit = EncodedDataCodec.readInt32(in);
        // Read last, mirroring write. The decoded flag goes straight into the query instead of the
        // false used by the other forms.
        final boolean withUnpublishedDelayedTopics = EncodedDataCodec.readBoolean(in);

        return new FetchQuery(
            selector,
            range,
            topicTypes,
            withValues,
            withProperties,
            limit,
            maximumResultSize,
            deepBranchDepth,
            deepBranchLimit,
            withUnpublishedDelayedTopics);
    }
}
