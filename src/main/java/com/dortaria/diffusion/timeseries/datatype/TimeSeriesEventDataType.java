/*
 * Converts time series events to and from bytes, and leaves the encoding of each event's value to
 * a wrapped data type. The constructor gives the superclass two lambdas, one for each direction,
 * so every conversion goes through the static writeValue layout and the two read helpers. An edit
 * event is written as tag byte 1, then the original event's metadata, then its own metadata, then
 * the value bytes. An original event is written as tag byte 0, then its own metadata, then the
 * value bytes. Decoding switches on the tag and rebuilds the event with EventImpl.createEvent.
 */
package com.dortaria.diffusion.timeseries.datatype;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * The {@link DataType} implementation that supports {@link TimeSeries.Event
 * Events}.
 *
 * @param <V> the type of value of the {@link TimeSeries.Event}.
 *
 */
@Immutable
public final class TimeSeriesEventDataType<V>
    extends AbstractDataType<TimeSeries.Event<V>, ArrayIBytes> {

    /**
     * Every encoding starts with one of these tags, and bytesToEvent switches on them, so bytes
     * written with other tag values will not decode.
     */
    private static final byte ORIGINAL_EVENT = 0;
    private static final byte EDIT_EVENT = 1;

    /**
     * The {@link DataType} of the {@link TimeSeries.Event Event's} value.
     */
    private final DataType<V> delegate;

    /**
     * Create an event type wrapping a base data type.
     *
     * @param delegate The data type from which the events' values are obtained.
     *
     * @param <V> the type of the values delivered with the events.
     *
     * @return a data type implementation wrapping the given delegate.
     */
    public static <V> TimeSeriesEventDataType<V> create(DataType<V> delegate) {
        // The name is derived from the delegate; for example, a delegate named "string" gives
        // "timeseriesevent-string".
        return new TimeSeriesEventDataType<>("timeseriesevent-" + delegate.getTypeName(), delegate);
    }

    /**
     * Constructor.
     *
     * @param typeName the type name
     * @param delegate the {@link DataType} to delegate to.
     */
    public TimeSeriesEventDataType(String typeName, DataType<V> delegate) {
        // The lambdas capture the delegate's toBytes and readValue, so the static helpers below
        // can do the conversion without an instance.
        super(typeName,
            TimeSeries.Event.class,
            ArrayIBytes.class,
            ArrayIBytes::toArrayIBytes,
            e -> eventToBytes(delegate::toBytes, e),
            b -> bytesToEvent(delegate::readValue, b),
            Collections.emptyMap(),
            true);

        this.delegate = delegate;
    }

    @Override
    public void writeValue(TimeSeries.Event<V> value, OutputStream out) throws IOException {
        // The shared static writeValue calls event.isEditEvent() at once, so a null would fail
        // there without this message.
        if (value == null) {
            throw new IllegalArgumentException(this + " cannot write null");
        }
        writeValue(this.delegate::toBytes, value, out);
    }

    /**
     * Events are accepted as they are; the event and its value are not checked here.
     */
    @Override
    public void validate(TimeSeries.Event<V> value) throws InvalidDataException {
    }

    private static <V> ArrayIBytes eventToBytes(
        Function<V, Bytes> valueToBytes,
        TimeSeries.Event<V> event) {
        if (event == null) {
            throw new IllegalArgumentException("Cannot convert null event to Bytes");
        }
        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
        try {
            // IOException is only declared because the shared writer takes a general OutputStream.
            writeValue(valueToBytes, event, out);
        }
        catch (IOException e) {
            // Writing to IBytesOutputStream should never error
            throw new AssertionError(e);
        }
        return ArrayIBytes.toArrayIBytes(out.toIBytes());
    }

    private static <V> void writeValue(
        Function<V, Bytes> valueToBytes,
        TimeSeries.Event<V> event,
        OutputStream out) throws IOException {
        // The original metadata must come before the edit's own metadata, because readEditEvent
        // reads them in that same order.
        if (event.isEditEvent()) {
            EncodedDataCodec.writeByte(out, EDIT_EVENT);
            EventMetadataImpl.writeMetadata(out, event.originalEvent());
        }
        else {
            EncodedDataCodec.writeByte(out, ORIGINAL_EVENT);
        }
        EventMetadataImpl.writeMetadata(out, event);
        // The delegate serialises the value, and the result is written as a byte array after the
        // metadata.
        final Bytes serialisedValue = valueToBytes.apply(event.value());
        EncodedDataCodec.writeByteArray(out, IBytes.toByteArray(serialisedValue));
    }

    private static <V> TimeSeries.Event<V> bytesToEvent(
        Function<Bytes, V> bytesToValue,
        ArrayIBytes b) {
        final InputStream in = new ByteArrayInputStream(b.bytes());
        try {
            // A truncated stream raises an IOException, which is rethrown below as
            // InvalidDataException; an unknown tag such as 2 fails the same way.
            byte eventType = EncodedDataCodec.readByte(in);
            switch (eventType) {
                case ORIGINAL_EVENT:
                    return readOriginalEvent(bytesToValue, in);
                case EDIT_EVENT:
                    return readEditEvent(bytesToValue, in);
                default:
                    throw new InvalidDataException("Unrecognized event type: " + eventType);
            }
        }
        catch (IOException e) {
            throw new InvalidDataException(e);
        }
    }

    public <U> boolean canReadEventValueAs(Class<U> otherValueClass) {
        return this.delegate.canReadAs(otherValueClass);
    }

    /**
     * The value is serialised again with the delegate and then read back as the requested class.
     */
    public <U> U readEventValueAs(Class<U> classOfT, TimeSeries.Event<V> event) {
        return this.delegate.readAs(classOfT, this.delegate.toBytes(event.value()));
    }

    private static <V> TimeSeries.Event<V> readOriginalEvent(
        Function<Bytes, V> bytesToValue,
        InputStream in) throws IOException {
        final EventMetadataImpl metadata = EventMetadataImpl.readMetadata(in);
        final V value = bytesToValue.apply(IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
        // The same metadata is passed for both arguments, so the resulting event reports
        // isEditEvent() as false.
        return EventImpl.createEvent(metadata, metadata, value);
    }

    private static <V> TimeSeries.Event<V> readEditEvent(
        Function<Bytes, V> bytesToValue,
        InputStream in) throws IOException {
        // If the stored original metadata equals the edit's own metadata, createEvent treats the
        // result as an original event, not as an edit.
        final EventMetadataImpl originalEvent = EventMetadataImpl.readMetadata(in);
        final EventMetadataImpl metadata = EventMetadataImpl.readMetadata(in);
        final V value = bytesToValue.apply(IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
        return EventImpl.createEvent(metadata, originalEvent, value);
    }
}
