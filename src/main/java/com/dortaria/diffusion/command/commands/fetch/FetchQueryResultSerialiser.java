/*
 * Encodes a fetch query result as a properties list, then a list of per-topic results, then a
 * trailing has-more flag, and decodes the same layout. On write, pre-serialised property bytes
 * from a server-built result are copied out raw when present; otherwise the property maps are
 * encoded one by one. Reading always decodes property maps, so a round trip turns a server-built
 * result into one whose serialisedProperties list is empty.
 */
package com.dortaria.diffusion.command.commands.fetch;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.details.impl.TopicTypeCodes;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for the results of a fetch query.
 *
 */
@Immutable
@CommandSerialiser(
    spec = "fetch-query-result",
    valueType = FetchQueryResult.class)
public final class FetchQueryResultSerialiser
    extends AbstractSerialiser<FetchQueryResult> {

    @Override
    public void write(OutputStream out, FetchQueryResult result)
        throws IOException {

        final List<IBytes> serialisedProperties = result.serialisedProperties();

        // An empty serialised list selects the map branch. readUnchecked decodes both branches
        // with a single readStringMap list, so the raw bytes below must already be in that map
        // encoding.
        if (serialisedProperties.isEmpty()) {
            writeCollection(
                out,
                AbstractSerialiser::writeStringMap,
                result.properties());
        } else {
            EncodedDataCodec.writeInt32(out, serialisedProperties.size());

            for (IBytes properties : serialisedProperties) {
                // Each entry is written as-is with no length of its own, so it must hold exactly
                // one encoded map.
                out.write(properties.toByteArrayInternal());
            }
        }

        writeCollection(
            out,
            FetchQueryResultSerialiser::writeResult,
            result.results());
        EncodedDataCodec.writeBoolean(out, result.hasMore());
    }

    private static void writeResult(OutputStream out, FetchTopicResult result)
        throws IOException {

        EncodedDataCodec.writeString(out, result.path());
        // Types without a known code still get a byte, because this converter includes an unknown
        // code. readResult maps an unrecognised byte back to UNKNOWN_TOPIC_TYPE.
        EncodedDataCodec.writeByte(
            out,
            TopicTypeCodes.TOPIC_TYPES_WITH_UNKNOWN_CODE
                .converter()
                .toByte(result.type()));
        final IBytes value = result.value();

        // A presence byte comes before the value: 0 for none, or 1 followed by the byte array.
        // readResult treats any non-zero byte as present.
        if (value == null) {
            EncodedDataCodec.writeByte(out, (byte) 0);
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            EncodedDataCodec.writeByteArray(out, value.toByteArrayInternal());
        }

        // An index into the result's properties list, linking this topic to one property map.
        EncodedDataCodec.writeInt32(out, result.propertiesIndex());
    }

    @Override
    protected FetchQueryResult readUnchecked(InputStream in)
        throws IOException {

        final List<Map<String, String>> properties =
            readList(in, AbstractSerialiser::readStringMap);
        final List<FetchTopicResult> results =
            readList(in, FetchQueryResultSerialiser::readResult);
        final boolean hasMore = EncodedDataCodec.readBoolean(in);

        return new FetchQueryResult(properties, results, hasMore);
    }

    private static FetchTopicResult readResult(InputStream in)
        throws IOException {

        final String path = EncodedDataCodec.readString(in);
        final TopicType type = TopicTypeCodes.TOPIC_TYPES_WITH_UNKNOWN_CODE
            .converter()
            .fromByte(EncodedDataCodec.readByte(in), TopicType.UNKNOWN_TOPIC_TYPE);
        final byte valueOption = EncodedDataCodec.readByte(in);
        final IBytes value;

        if (valueOption == 0) {
            value = null;
        } else {
            value = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        }

        final int propertiesIndex = EncodedDataCodec.readInt32(in);

        return new FetchTopicResult(path, type, value, propertiesIndex);
    }
}
