package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.Immutable;

/**
 * Request to append a value to a time series topic. These are serialised using
 * {@link TimeSeriesAppendRequestSerialiser}.
 *
 */
@Immutable
public class TimeSeriesAppendRequest {
    private final String topicPath;
    private final DataType<?> dataType;
    private final IBytes value;

    /**
     * Constructor.
     *
     * @param topicPath
     * @param dataType
     * @param value
     */
    public TimeSeriesAppendRequest(
            String topicPath,
            DataType<?> dataType,
            IBytes value) {
        this.topicPath = topicPath;
        this.dataType = dataType;
        this.value = value;
    }

    /**
     * @return The topic path to append to
     */
    public String getTopicPath() {
        return topicPath;
    }

    /**
     * @return The data type to append as
     */
    public DataType<?> getDataType() {
        return dataType;
    }

    /**
     * @return The content to append
     */
    public IBytes getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        // All three fields are dereferenced without null checks, so a request built with any null
        // argument throws here and in equals.
        int result = topicPath.hashCode();
        result = 31 * result + dataType.hashCode();
        result = 31 * result + value.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TimeSeriesAppendRequest)) {
            return false;
        }
        final TimeSeriesAppendRequest other = (TimeSeriesAppendRequest) o;
        // Equality follows the data type and value as well as the path, so the same bytes appended
        // under another data type count as a different request.
        return topicPath.equals(other.topicPath) && dataType.equals(other.dataType) && value.equals(other.value);
    }

    @Override
    public String toString() {
        // The path is quoted so that an empty or space-filled path is still visible in log output.
        return "append(\"" + topicPath + "\", " + dataType + ", " + value + ")";
    }
}
