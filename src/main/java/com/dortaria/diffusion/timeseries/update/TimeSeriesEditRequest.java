package com.dortaria.diffusion.timeseries.update;

import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java7.Java7;

import net.jcip.annotations.Immutable;

/**
 * Request to edit a revision in a time series topic.
 *
 */
@Immutable
public final class TimeSeriesEditRequest {
    private final String topicPath;
    private final DataType<?> dataType;
    private final long originalSequence;
    private final IBytes value;

    /**
     * Constructor.
     *
     * @param topicPath
     * @param dataType
     * @param originalSequence
     * @param value
     */
    public TimeSeriesEditRequest(
            String topicPath,
            DataType<?> dataType,
            long originalSequence,
            IBytes value) {
        this.topicPath = topicPath;
        this.dataType = dataType;
        this.originalSequence = originalSequence;
        this.value = value;
    }

    /**
     * @return The topic path to edit
     */
    public String getTopicPath() {
        return topicPath;
    }

    /**
     * @return The data type to edit as
     */
    public DataType<?> getDataType() {
        return dataType;
    }

    /**
     * @return The original sequence number to edit
     */
    public long getOriginalSequence() {
        return originalSequence;
    }

    /**
     * @return The content to replace
     */
    public IBytes getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        int result = topicPath.hashCode();
        result = 31 * result + dataType.hashCode();
        result = 31 * result + value.hashCode();
        // The sequence goes through a long hash so that both halves of the 64-bit value affect the
        // result.
        result = 31 * result + Java7.longHashCode(originalSequence);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TimeSeriesEditRequest)) {
            return false;
        }
        final TimeSeriesEditRequest other = (TimeSeriesEditRequest) o;
        // The primitive sequence is compared first because it is the cheapest test and the one
        // most likely to differ between edits of one topic.
        return originalSequence == other.originalSequence
            && topicPath.equals(other.topicPath)
            && dataType.equals(other.dataType)
            && value.equals(other.value);
    }

    @Override
    public String toString() {
        // The output puts the sequence between the type and the value, which matches the order
        // used on the wire.
        return "edit(\"" + topicPath + "\", " + dataType + ", " + originalSequence + ", " + value + ")";
    }
}
