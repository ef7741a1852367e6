/*
 * Encodes a TopicProperties map as a 32-bit count followed by that many pairs of one key byte and
 * one string value, and decodes that layout into a new TopicProperties. The EnumConverter passed
 * in by a subclass gives each key its byte. Write leaves out keys it does not map, and
 * readUnchecked drops bytes it cannot turn into a key, so the protocol variants differ only in
 * their converter.
 */
package com.dortaria.diffusion.topics.details.serialisers;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.topics.details.TopicProperties;
import com.dortaria.diffusion.topics.details.TopicProperties.Key;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Abstract serialiser for topic properties.
 *
 */
@Immutable
/* package */abstract class AbstractTopicPropertiesSerialiser extends AbstractSerialiser<TopicProperties> {

    /** The key converter. */
    private final EnumConverter<Key> keyConverter;

    /**
     * Construct.
     *
     * @param keyConverter the key converter
     */
    /* package */AbstractTopicPropertiesSerialiser(EnumConverter<Key> keyConverter) {
        this.keyConverter = keyConverter;
    }

    @Override
    public final void write(OutputStream out, TopicProperties value) throws IOException {

        // The count is taken in a separate first pass because it has to precede the pairs. Both
        // passes apply the same isMapped test, so the count matches the number of pairs written.
        final Map<Key, String> map = value.getPropertyMap();
        int count = 0;
        for (final Map.Entry<Key, String> entry : map.entrySet()) {
            if (keyConverter.isMapped(entry.getKey())) {
                count++;
            }
        }

        EncodedDataCodec.writeInt32(out, count);
        for (final Map.Entry<Key, String> entry : map.entrySet()) {
            final Key k = entry.getKey();
            if (keyConverter.isMapped(k)) {
                EncodedDataCodec.writeByte(out, keyConverter.toByte(k));
                EncodedDataCodec.writeString(out, entry.getValue());
            }
        }
    }

    @Override
    protected final TopicProperties readUnchecked(InputStream in) throws IOException {

        final int n = EncodedDataCodec.readInt32(in);
        final Map<Key, String> map = new HashMap<Key, String>(n);
        for (int i = 0; i < n; i++) {
            final byte b = EncodedDataCodec.readByte(in);
            final String v = EncodedDataCodec.readString(in);
            // The value has already been read, so a pair whose byte gives no key is dropped with
            // the stream left at the start of the next pair. A repeated key keeps the last value
            // read.
            final Key k = keyConverter.fromByte(b, null);
            if (k != null) {
                map.put(k, v);
            }
        }

        return new TopicProperties(map);
    }

}
