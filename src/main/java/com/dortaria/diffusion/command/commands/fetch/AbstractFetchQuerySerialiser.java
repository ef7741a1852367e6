package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

/**
 * Base serialiser for {@link FetchQuery} classes. Version specific fields can
 * be written/read in {@link Protocol15FetchQuerySerialiser#completeRead(InputStream, String, FetchRange, Set, boolean, boolean, int, int)}
 * and {@link Protocol17FetchQuerySerialiser#write(OutputStream, FetchQuery)}.
 *
 */
public abstract class AbstractFetchQuerySerialiser
    extends AbstractSerialiser<FetchQuery> {

    @Override
    public void write(OutputStream out, FetchQuery query) throws IOException {
        // Field order on the wire is selector, range, topic type bit set, the two flags, limit and
        // maximum result size; readUnchecked consumes them in exactly this order and subclasses
        // append their extra fields after them.
        EncodedDataCodec.writeString(out, query.getSelector());
        writeRange(out, query.getRange());
        EncodedDataCodec.writeInt64(
            out,
            TopicTypeCodes.TOPIC_TYPES.converter().setToLong(query.getTopicTypes()));
        EncodedDataCodec.writeBoolean(out, query.isWithValues());
        EncodedDataCodec.writeBoolean(out, query.isWithProperties());
        EncodedDataCodec.writeInt32(out, query.getLimit());
        EncodedDataCodec.writeInt32(out, query.getMaximumResultSize());
    }

    private static void writeRange(OutputStream out, FetchRange range)
        throws IOException {

        // The unbounded range is written as two absent limits, which matches the encoding of a
        // range whose from and to are both null, so both forms are sent identically.
        if (FetchRange.UNBOUNDED.equals(range)) {
            EncodedDataCodec.writeByte(out, (byte) 0); // from limit is null
            EncodedDataCodec.writeByte(out, (byte) 0); // to limit is null
        } else {
            writeLimit(out, range.from());
            writeLimit(out, range.to());
        }
    }

    private static void writeLimit(OutputStream out, FetchRange.Limit limit)
        throws IOException {
        if (limit == null) {
            // Each limit is a presence byte, 0 for absent and 1 for present; a present limit
            // follows it with its path string and an inclusive flag.
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeString(out, limit.path());
            EncodedDataCodec.writeBoolean(out, limit.includesPath());
        }
    }

    /**
     * This method is final, so subclasses add version-specific fields only through completeRead,
     * which is handed the stream positioned just after the common fields.
     */
    @Override
    protected final FetchQuery readUnchecked(InputStream in)
        throws IOException {

        final String selector = EncodedDataCodec.readString(in);
        final FetchRange range = readRange(in);
        final Set<TopicType> topicTypes = TopicTypeCodes.TOPIC_TYPES
            .converter()
            .longToSet(EncodedDataCodec.readInt64(in));
        final boolean withValues = EncodedDataCodec.readBoolean(in);
        final boolean withProperties = EncodedDataCodec.readBoolean(in);
        final int limit = EncodedDataCodec.readInt32(in);
        final int maximumResultSize = EncodedDataCodec.readInt32(in);
        return completeRead(
            in,
            selector,
            range,
            topicTypes,
            withValues,
            withProperties,
            limit,
            maximumResultSize);
    }

    /**
     * Read remaining fields for the {@link FetchQuery} instance.
     *
     * @param in the input stream
     * @param selector the selector field
     * @param range the fetch range
     * @param topicTypes the topic types to include in the result
     * @param withValues {@code true} if topic values should be returned
     * @param withProperties {@code true} if topic property maps should be
     * returned
     * @param limit the maximum number of matching topics to return
     * @param maximumResultSize the maximum number of results to return
     * @return the {@link FetchQuery}
     * @throws IOException if an I/O error occurs
     */
    protected abstract FetchQuery completeRead(
        InputStream in,
        String selector,
        FetchRange range,
        Set<TopicType> topicTypes,
        boolean withValues,
        boolean withProperties,
        int limit,
        int maximumResultSize) throws IOException;

    private static FetchRange readRange(InputStream in) throws IOException {

        final FetchRange.Limit fromLimit = readLimit(in);
        final FetchRange.Limit toLimit = readLimit(in);

        // Two absent limits always decode to the shared UNBOUNDED instance, so a range written
        // with both limits null reads back as UNBOUNDED.
        if (fromLimit == null && toLimit == null) {
            return FetchRange.UNBOUNDED;
        }
        return new FetchRange(fromLimit, toLimit);
    }

    private static FetchRange.Limit readLimit(InputStream in) throws IOException {
        final byte option = EncodedDataCodec.readByte(in);

        // Any non-zero option byte is treated as a present limit; only 0 means absent.
        if (option == 0) {
            return null;
        }
        return new FetchRange.Limit(
            EncodedDataCodec.readString(in),
            EncodedDataCodec.readBoolean(in));
    }
}
