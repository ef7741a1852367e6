/*
 * Converts range query parameters to and from a byte stream. The layout is a query type byte, then
 * the view range, then the edit range, then a 64-bit limit. Each range is an anchor point followed
 * by a span point, and each point is a 64-bit value followed by a type byte. The read path mirrors
 * the write path field for field, so the two must change together. Reading rejects an anchor that
 * is not absolute and any point value that its type does not validate.
 */
package com.dortaria.diffusion.timeseries.query;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.Point;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.QueryType;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters.Range;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A {@link Serialiser} for the {@link RangeQueryParameters} object.
 *
 */
@Immutable
@CommandSerialiser(spec = "range-query-parameters", valueType = RangeQueryParameters.class)
public class RangeQueryParametersSerialiser extends AbstractSerialiser<RangeQueryParameters> {
  /**
   * The byte written for each query type must match what the reading side maps back, so these
   * numbers are part of the encoded format and must not be renumbered.
   */
  private static final EnumConverter<QueryType> QUERY_TYPE_CONVERTER =
      new EnumConverter.Builder<>(QueryType.class)
       .bimap(0, QueryType.VALUES)
       .bimap(1, QueryType.ALL_EDITS)
       .bimap(2, QueryType.LATEST_EDITS)
       .build();

  /**
   * Wire codes for the nine point types, 0 to 8. As with query types, these numbers are part of
   * the format.
   */
  private static final EnumConverter<Point.Type> POINT_TYPE_CONVERTER =
      new EnumConverter.Builder<>(Point.Type.class)
       .bimap(0, Point.Type.ABSOLUTE_START)
       .bimap(1, Point.Type.ABSOLUTE_SEQUENCE)
       .bimap(2, Point.Type.ABSOLUTE_TIME)
       .bimap(3, Point.Type.OFFSET_SEQUENCE)
       .bimap(4, Point.Type.OFFSET_TIME)
       .bimap(5, Point.Type.NEXT_COUNT)
       .bimap(6, Point.Type.NEXT_TIME)
       .bimap(7, Point.Type.PREVIOUS_COUNT)
       .bimap(8, Point.Type.PREVIOUS_TIME)
       .build();

  @SuppressWarnings("deprecation")
  @Override
  public void write(OutputStream out, RangeQueryParameters value)
      throws IOException {
    EncodedDataCodec.writeByte(out, QUERY_TYPE_CONVERTER.toByte(value.getQueryType()));
    writeRange(out, value.getViewRange());
    writeRange(out, value.getEditRange());
    EncodedDataCodec.writeInt64(out, value.getLimit());
  }

  @SuppressWarnings("deprecation")
  @Override
  protected RangeQueryParameters readUnchecked(InputStream in) throws IOException {
    // Fields are read in exactly the order write emits them. No tags or lengths separate them, so
    // a misordered read would misparse everything after it.
    QueryType queryType = QUERY_TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in));
    Range viewRange = readRange(in);
    Range editRange = readRange(in);
    long limit = EncodedDataCodec.readInt64(in);
    return new RangeQueryParameters(queryType, viewRange, editRange, limit);
  }

  @SuppressWarnings("deprecation")
  private static void writeRange(OutputStream out, Range range) throws IOException {
    writePoint(out, range.getAnchor());
    writePoint(out, range.getSpan());
  }

  @SuppressWarnings("deprecation")
  private static Range readRange(InputStream in) throws IOException {
    Point anchor = readPoint(in);
    // Only the anchor is checked for being absolute. The span may be any point type, as long as
    // its value passed readPoint's check.
    if (!anchor.isAbsolute()) {
      throw new IOException("Relative anchor point: " + anchor);
    }
    
    Point span = readPoint(in);
    return new Range(anchor, span);
  }

  @SuppressWarnings("deprecation")
  private static void writePoint(OutputStream out, Point point) throws IOException {
    // The value comes before the type, so readPoint must read the value before it knows which type
    // to validate it against.
    EncodedDataCodec.writeInt64(out, point.getValue());
    EncodedDataCodec.writeByte(out, POINT_TYPE_CONVERTER.toByte(point.getType()));
  }

  @SuppressWarnings("deprecation")
  private static Point readPoint(InputStream in) throws IOException {
    long value = EncodedDataCodec.readInt64(in);
    Point.Type type = POINT_TYPE_CONVERTER.fromByte(EncodedDataCodec.readByte(in));

    // Validation depends on the type, so the same raw value can pass for one type and fail for
    // another. A failure is reported as IOException, like any other malformed input.
    if (!type.validate(value)) {
      throw new IOException("Invalid " + type + " value: " + value);
    }

    return new Point(value, type);
  }
}
