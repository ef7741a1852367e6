/*
 * Converts timestamped append requests to and from bytes by writing the plain append encoding and
 * then the timestamp as a 64-bit integer. Writing is delegated to the append serialiser, which
 * accepts the request because it is passed as a TimeSeriesAppendRequest. Reading parses every
 * field itself rather than calling that serialiser. The two must stay in step: if the append
 * layout changes, readUnchecked here must change with it.
 */
package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TimeSeriesTimestampAppendRequest}.
 *
 */
@Immutable
@CommandSerialiser(spec = "time-series-timestamp-append-request", valueType = TimeSeriesTimestampAppendRequest.class)
public final class TimeSeriesTimestampAppendRequestSerialiser extends AbstractSerialiser<TimeSeriesTimestampAppendRequest> {

    private final DataTypes dataTypes;
    /**
     * Supplies the path, type name and value encoding when writing; it is not used when reading.
     */
    private final TimeSeriesAppendRequestSerialiser timeSeriesAppendRequestSerialiser;

    /**
     * Constructor.
     *
     * @param dataTypes
     *            The data types for value conversion
     * @param timeSeriesAppendRequestSerialiser
     *            The serialiser to use for the append request part of the message
     */
    public TimeSeriesTimestampAppendRequestSerialiser(
            DataTypes dataTypes,
            TimeSeriesAppendRequestSerialiser timeSeriesAppendRequestSerialiser) {
        this.dataTypes = dataTypes;
        this.timeSeriesAppendRequestSerialiser = timeSeriesAppendRequestSerialiser;
    }

    @Override
    public void write(OutputStream out, TimeSeriesTimestampAppendRequest value) throws IOException {
        timeSeriesAppendRequestSerialiser.write(out, value);
        // The timestamp goes after the whole append encoding, so it follows the value bytes.
        EncodedDataCodec.writeInt64(out, value.getTimestamp());
    }

    @Override
    protected TimeSeriesTimestampAppendRequest readUnchecked(InputStream in) throws IOException {
        final String topicPath = EncodedDataCodec.readString(in);
        DataType<?> dataType = dataTypes.getByName(EncodedDataCodec.readString(in));
        IBytes value = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
        // Read last to match write; a reader that expected it before the value would misread the
        // value.
        long timestamp = EncodedDataCodec.readInt64(in);
        return new TimeSeriesTimestampAppendRequest(topicPath, dataType, value, timestamp);
    }
}
