/*
 * Encodes a SessionFetchQuery field by field in a fixed order: filter, requested properties, from,
 * to, limit, maximum result size and the start-time flag. It reads the fields back in the same
 * order. The properties, both bounds and the limit each carry a presence byte first, where 0
 * stands for null or the default value and nothing more follows. The remaining fields are always
 * written in full.
 */
package com.dortaria.diffusion.command.commands.sessionfetch;

import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for the {@link SessionFetchQuery}.
 */
@Immutable
@CommandSerialiser(spec = "session-fetch-query", valueType = SessionFetchQuery.class)
public final class SessionFetchQuerySerialiser extends AbstractSerialiser<SessionFetchQuery> {

    @Override
    public void write(OutputStream out, SessionFetchQuery query) throws IOException {
        EncodedDataCodec.writeString(out, query.getFilter());

        // A null property set is sent as tag 0 and read back as null. An empty set is sent as tag
        // 1 followed by no strings, so the two stay distinct, and equals treats them as different
        // queries.
        Set<String> properties = query.getRequestedProperties();
        if (properties == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            writeStrings(out, properties);
        }

        // Instant.MIN and Instant.MAX lie outside the range that toEpochMilli can convert without
        // an ArithmeticException, so the defaults are sent as tag 0 instead. Any other instant is
        // cut to whole milliseconds, and its sub-millisecond part is lost when read back.
        Instant from = query.getFrom();
        if (from.equals(SessionFetchQuery.DEFAULT_FROM)) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeInt64(out, from.toEpochMilli());
        }

        Instant to = query.getTo();
        if (to.equals(SessionFetchQuery.DEFAULT_TO)) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeInt64(out, to.toEpochMilli());
        }

        // Integer.MAX_VALUE takes a single byte, and constrainedResult never trims below it. Other
        // values follow tag 1 as an int32, including zero and negatives. For example, a limit of
        // -5 is sent as 1 then -5, and constrainedResult later keeps the last five sessions.
        int limit = query.getLimit();
        if (limit == Integer.MAX_VALUE) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeInt32(out, limit);
        }

        EncodedDataCodec.writeInt32(out, query.getMaximumResultSize());

        EncodedDataCodec.writeBoolean(out, query.requiresStartTime());

    }

    /**
     * Any nonzero option byte is taken as present. Each absent field is rebuilt from the same
     * defaults the writer compared against, so a query with default bounds and limit comes back
     * equal to the one written.
     */
    @Override
    protected SessionFetchQuery readUnchecked(InputStream in) throws IOException {
        String filter = EncodedDataCodec.readString(in);

        byte propertiesOption = EncodedDataCodec.readByte(in);
        Set<String> requestedProperties;
        if (propertiesOption == 0) {
            requestedProperties = null;
        } else {
            requestedProperties = ImmutableSet.from(readStrings(in));
        }

        byte fromOption = EncodedDataCodec.readByte(in);
        Instant from;
        if (fromOption == 0) {
            from = SessionFetchQuery.DEFAULT_FROM;
        } else {
            from = Instant.ofEpochMilli(EncodedDataCodec.readInt64(in));
        }

        byte toOption = EncodedDataCodec.readByte(in);
        Instant to;
        if (toOption == 0) {
            to = SessionFetchQuery.DEFAULT_TO;
        } else {
            to = Instant.ofEpochMilli(EncodedDataCodec.readInt64(in));
        }

        byte limitOption = EncodedDataCodec.readByte(in);
        int limit;
        if (limitOption == 0) {
            limit = Integer.MAX_VALUE;
        } else {
            limit = EncodedDataCodec.readInt32(in);
        }

        int maximumResultSize = EncodedDataCodec.readInt32(in);

        boolean requiresStartTime = EncodedDataCodec.readBoolean(in);

        return new SessionFetchQuery(filter, requestedProperties, from, to, limit, maximumResultSize, requiresStartTime);
    }
}
