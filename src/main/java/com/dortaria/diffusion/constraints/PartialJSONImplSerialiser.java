/*
 * Converts a PartialJSON update constraint to and from a stream as two sections in a fixed order:
 * first a map from string keys to byte arrays, then a collection of strings. Reading rebuilds a
 * PartialJSONImpl using the DataTypes given at construction, and writing pulls the same two
 * sections back out of a PartialJSONImpl.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A serialiser for {@link PartialJSONImpl}.
 */
public final class PartialJSONImplSerialiser extends AbstractSerialiser<UpdateConstraint.PartialJSON> {

    private final DataTypes dataTypes;

    /**
     * Constructor
     *
     * @param dataTypes the {@link DataTypes} passed to each constraint read
     */
    public PartialJSONImplSerialiser(final DataTypes dataTypes) {
        this.dataTypes = dataTypes;
    }

    @Override
    protected UpdateConstraint.PartialJSON readUnchecked(final InputStream in) throws IOException {
        // The map must be read before the set because write emits them in that order; reading them
        // the other way round would misparse the stream. Each value's raw byte array is wrapped as
        // ArrayIBytes.
        final Map<String, ArrayIBytes> withValues =
            readMap(in,
                EncodedDataCodec::readString,
                i -> ArrayIBytes.toArrayIBytes(EncodedDataCodec.readByteArray(i)));
        final Set<String> withoutValues =
            readCollection(in,
                HashSet::new,
                EncodedDataCodec::readString);
        return new PartialJSONImpl(dataTypes, withValues, withoutValues);
    }

    @Override
    public void write(final OutputStream out, final UpdateConstraint.PartialJSON value) throws IOException {
        // Only PartialJSONImpl values are accepted; any other PartialJSON implementation fails
        // here with a ClassCastException.
        final PartialJSONImpl valueImpl = (PartialJSONImpl) value;
        // Each map value is written as the byte array from toByteArrayInternal, which
        // readUnchecked later wraps back into ArrayIBytes.
        writeMap(out,
            EncodedDataCodec::writeString,
            (o, v) -> EncodedDataCodec.writeByteArray(out, v.toByteArrayInternal()),
            valueImpl.getWithValues());
        // The set of strings follows the map, matching the order readUnchecked expects.
        writeCollection(out,
            EncodedDataCodec::writeString,
            valueImpl.getWithoutValues());
    }

}
