package com.dortaria.diffusion.timeseries.event;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.java7.Java7;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The implementation of {@link TimeSeries.EventMetadata}.
 * <p>
 * Has methods to read from an {@link InputStream} and write to an
 * {@link OutputStream}.
 *
 */
@Immutable
public final class EventMetadataImpl implements TimeSeries.EventMetadata {

    /**
     * Read an {@link EventMetadataImpl} from an {@link InputStream}
     * instance.
     *
     * @param in The input stream.
     * @return The event metadata read from the input stream.
     * @throws IOException if an I/O error occurs.
     */
    public static EventMetadataImpl readMetadata(InputStream in) throws IOException {
        // Field order must match writeMetadata: sequence, timestamp, author.
        final long sequence = EncodedDataCodec.readInt64(in);
        final long timestamp = EncodedDataCodec.readInt64(in);
        final String author = EncodedDataCodec.readString(in);
        return new EventMetadataImpl(sequence, timestamp, author);
    }

    /**
     * Writes an {@link TimeSeries.EventMetadata} object to an
     * {@link OutputStream} instance.
     *
     * @param out      the output stream
     * @param value    event metadata
     *
     * @throws IOException if an I/O error occurs.
     **/
    public static void writeMetadata(OutputStream out, TimeSeries.EventMetadata value) throws IOException {
        EncodedDataCodec.writeInt64(out, value.sequence());
        EncodedDataCodec.writeInt64(out, value.timestamp());
        EncodedDataCodec.writeString(out, value.author());
    }

    /**
     * The sequence number.
     */
    private final long sequence;

    /**
     * The timestamp of the event write to the series.
     */
    private final long timestamp;

    /**
     * The author of the event.
     */
    private final String author;

    /**
     * Constructor.
     *
     * @param sequence the sequence number
     * @param timestamp the event timestamp
     * @param author the event author
     */
    public EventMetadataImpl(long sequence, long timestamp, String author) {
        this.sequence = sequence;
        this.timestamp = timestamp;
        this.author = author;
    }

    @Override
    public long sequence() {
        return this.sequence;
    }

    @Override
    public long timestamp() {
        return this.timestamp;
    }

    @Override
    public String author() {
        return this.author;
    }

    @Override
    public int hashCode() {
        // Follows Long.hashCode, mixing the high and low 32 bits.
        int result = Java7.longHashCode(this.sequence);
        result = 31 * result + Java7.longHashCode(this.timestamp);
        // Assumes a non-null author; a null author throws here, in equalMetadata and when written.
        result = 31 * result + this.author.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Only this class is accepted, while equalMetadata itself works on any EventMetadata;
        // EventImpl uses it directly for cross-type comparison.
        if (!(o instanceof EventMetadataImpl)) {
            return false;
        }
        final EventMetadataImpl other = (EventMetadataImpl) o;
        return equalMetadata(this, other);
    }

    /**
     * Shared by equals and EventImpl so both compare the same three fields.
     */
    static boolean equalMetadata(TimeSeries.EventMetadata m1, TimeSeries.EventMetadata m2) {
        return m1.sequence() == m2.sequence()
            && m1.timestamp() == m2.timestamp()
            && m1.author().equals(m2.author());
    }

    @Override
    public String toString() {
        return "sequence=" + this.sequence
            + " timestamp=" + this.timestamp
            + " author=" + this.author;
    }

}
