/*
 * Extends the common fetch query encoding with two trailing int32 fields, deep-branch depth then
 * deep-branch limit, which are written and read after the shared fields. The
 * unpublished-delayed-topics flag is not part of this form and always decodes as false.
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
 * 17 clients.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "protocol17-fetch-query",
    valueType = FetchQuery.class)
public final class Protocol17FetchQuerySerialiser
    extends AbstractFetchQuerySerialiser {

    @Override
    public void write(OutputStream out, FetchQuery query) throws IOException {

        // The base fields must come first, because completeRead is called only after the base read
        // has consumed them.
        super.write(out, query);

        EncodedDataCodec.writeInt32(out, query.getDeepBranchDepth());
        EncodedDataCodec.writeInt32(out, query.getDeepBranchLimit());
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

        // Same order as write, depth then limit. Swapping them would silently exchange the two
        // values.
        final int deepBranchDepth = EncodedDataCodec.readInt32(in);
        final int deepBranchLimit = EncodedDataCodec.readInt32(in);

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
            false);
    }
}
