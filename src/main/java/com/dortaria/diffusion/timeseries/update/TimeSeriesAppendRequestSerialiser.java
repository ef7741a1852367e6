/*
 * Converts append requests to and from bytes. The encoding has two parts: a head holding the topic
 * path and then the data type name, and a tail holding the value bytes taken from the request.
 * Reading rebuilds the request in that same order and turns the type name back into a data type
 * through the injected DataTypes. That registry is the only state, and it is not changed after
 * construction.
 */
package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.TrailingBytesWriteSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TimeSeriesAppendRequest}.
 *
 */
@Immutable
@CommandSerialiser(spec = "time-series-append-request", valueType = TimeSeriesAppendRequest.class)
public final class TimeSeriesAppendRequestSerialiser extends AbstractSerialiser<TimeSeriesAppendRequest>
    implements TrailingBytesWriteSerialiser<TimeSeriesAppendRequest> {

    /**
     * Used only when reading, to turn a type name back into a DataType.
     */
    private final DataTypes dataTypes;

    /**
     * Constructor.
     *
     * @param dataTypes
     *            The data types for value conversion
     */
    public TimeSeriesAppendRequestSerialiser(
            DataTypes dataTypes) {
        this.dataTypes = dataTypes;
    }

    @Override
    public void writeHead(OutputStream out, TimeSeriesAppendRequest value) throws IOException {
        // The path goes first because readUnchecked reads it first. The type is written by name so
        // the reader can look it up by that name.
        EncodedDataCodec.writeString(out, value.getTopicPath());
        EncodedDataCodec.writeString(out, value.getDataType().getTypeName());
    }

    @Override
    public IBytes getTail(TimeSeriesAppendRequest request) {
        return request.getValue();
    }

    @Override
    protected TimeSeriesAppendRequest readUnchecked(InputStream in) throws IOException {
        final String topicPath = EncodedDataCodec.readString(in);
        DataType<?> dataType = dataTypes.getByName(EncodedDataCodec.readString(in));
        // The value is read last with readByteArray, so the tail must be encoded in the form that
        // method reads.
        IBytes value = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new TimeSeriesAppendRequest(topicPath, dataType, value);
    }
}
