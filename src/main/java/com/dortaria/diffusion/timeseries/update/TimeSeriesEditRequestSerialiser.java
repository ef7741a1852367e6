/*
 * Converts edit requests to and from bytes in the same head-and-tail form as appends. The head
 * holds the path and type name with the original sequence number added after them, and the value
 * bytes form the tail. Reading takes the fields in the same order and resolves the type name
 * through the injected DataTypes. For example, an edit of sequence 5 on path "x" is written as
 * "x", the type name, 5 as a 64-bit integer, and then the value.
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
 * Serialiser for {@link TimeSeriesEditRequest}.
 *
 */
@Immutable
@CommandSerialiser(spec = "time-series-edit-request", valueType = TimeSeriesEditRequest.class)
public final class TimeSeriesEditRequestSerialiser extends AbstractSerialiser<TimeSeriesEditRequest>
    implements TrailingBytesWriteSerialiser<TimeSeriesEditRequest> {

    /**
     * Used only by readUnchecked to resolve the type name.
     */
    private final DataTypes dataTypes;

    /**
     * Constructor.
     *
     * @param dataTypes
     *            The data types for value conversion
     */
    public TimeSeriesEditRequestSerialiser(
            DataTypes dataTypes) {
        this.dataTypes = dataTypes;
    }

    @Override
    public void writeHead(OutputStream out, TimeSeriesEditRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getTopicPath());
        EncodedDataCodec.writeString(out, value.getDataType().getTypeName());
        // The sequence must stay in the head, ahead of the value, because readUnchecked reads it
        // before the value bytes.
        EncodedDataCodec.writeInt64(out, value.getOriginalSequence());
    }

    @Override
    public IBytes getTail(TimeSeriesEditRequest request) {
        return request.getValue();
    }

    @Override
    protected TimeSeriesEditRequest readUnchecked(InputStream in) throws IOException {
        final String topicPath = EncodedDataCodec.readString(in);
        DataType<?> dataType = dataTypes.getByName(EncodedDataCodec.readString(in));
        long originalSequence = EncodedDataCodec.readInt64(in);
        IBytes value = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        return new TimeSeriesEditRequest(topicPath, dataType, originalSequence, value);
    }
}
