package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * Request to append a value with a given timestamp to a time series topic. These are serialised
 * using {@link TimeSeriesTimestampAppendRequestSerialiser}.
 */
@Immutable
public final class TimeSeriesTimestampAppendRequest extends TimeSeriesAppendRequest {
    /**
     * Milliseconds since the epoch. No range check is made, so negative values are kept as given.
     */
    private final long timestamp;

    /**
     * Constructor.
     *
     * @param topicPath the topic path to append to
     * @param dataType the data type to append as
     * @param value the content to append
     * @param timestamp the timestamp of the event, in milliseconds since the epoch
     */
    public TimeSeriesTimestampAppendRequest(
            String topicPath,
            DataType<?> dataType,
            IBytes value,
            long timestamp) {
        super(topicPath, dataType, value);
        this.timestamp = timestamp;
    }

    /**
     * @return The timestamp of the event, in milliseconds since the epoch
     */
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the two 32-bit halves together with XOR. For example, timestamps 1
        // and 4294967297 (2^32 + 1) hash the same, so equals must still compare the full value.
        return 31 * super.hashCode() + Long.hashCode(timestamp);
    }

    @Override
    public boolean equals(Object o) {
        // The base check accepts any TimeSeriesAppendRequest, so the class is checked here before
        // the cast.
        return o instanceof TimeSeriesTimestampAppendRequest
            && super.equals(o)
            && timestamp == ((TimeSeriesTimestampAppendRequest) o).timestamp;
    }

    @Override
    public String toString() {
        // The timestamp is printed as the raw millisecond count, not as a formatted date.
        return "append(\"" + getTopicPath() + "\", " + getDataType() + ", " + getValue() + ", " + timestamp + ")";
    }
}
