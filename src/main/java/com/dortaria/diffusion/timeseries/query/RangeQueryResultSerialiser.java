/*
 * Encodes and decodes range query results as a data type name, a selected count, and a counted
 * sequence of tagged entries. Before writing, the writer scans all events once. It finds the
 * smallest sequence and timestamp across every event and its original event, and which authors
 * occur more than once. It then emits a code table for the repeat authors and a single offsets
 * entry. After that it writes each event's metadata as differences from those offsets, replacing
 * an author with its code where one exists. The reader keeps the current offsets and code table as
 * it goes, so those entries must precede the events that use them.
 */
package com.dortaria.diffusion.timeseries.query;

import static com.dortaria.diffusion.java7.Streams.stream;
import static java.lang.Math.min;

import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.client.features.TimeSeries.EventMetadata;
import com.dortaria.diffusion.collections.ImmutableSortedSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * A {@link Serialiser} for the {@link RangeQueryResult} object.
 *
 */
@Immutable
@CommandSerialiser(spec = "range-query-result", valueType = RangeQueryResult.class)
public class RangeQueryResultSerialiser extends AbstractSerialiser<RangeQueryResult> {
  /**
   * Data type registry.
   */
  private final DataTypes dataTypes;

  /**
   * Constructor.
   * @param dataTypes data type registry
   */
  public RangeQueryResultSerialiser(DataTypes dataTypes) {
    this.dataTypes = dataTypes;
  }

  /**
   * Stream element: original event.
   */
  private static final byte ORIGINAL_EVENT = 0;

  /**
   * Stream element: edit event.
   */
  private static final byte EDIT_EVENT = 1;

  /**
   * Stream element: metadata offsets.
   */
  private static final byte METADATA_OFFSETS = 2;

  /**
   * Stream element: author code encoding.
   */
  private static final byte AUTHOR_ENCODING = 3;

  @Override
  public void write(OutputStream out, RangeQueryResult value)
      throws IOException {
    EncodedDataCodec.writeString(out, value.valueDataType().getTypeName());
    EncodedDataCodec.writeInt64(out, value.selectedCount());
    List<Event<IBytes>> events = value.events();

    // With no events, the count is zero and no offsets or author entries are written; the reader
    // then returns an empty list.
    if (events.isEmpty()) {
      EncodedDataCodec.writeInt32(out, 0);
      return;
    }

    Minimums minimums = calculateMinimums(events);
    Offsets offsets = minimums.offsets();
    ImmutableSortedSet<String> repeatAuthors = minimums.repeatAuthors();

    // The count covers every entry, not just events: one per event, one offsets entry, and one per
    // repeat author. For example, 5 events and 2 repeat authors give 8.
    EncodedDataCodec.writeInt32(out, events.size() + 1 + repeatAuthors.size());
    // Author encodings go out before the offsets and the events, so the reader has the whole code
    // table before any metadata refers to it.
    Map<String, byte[]> authorToCode = writeAuthorEncodings(out, repeatAuthors);
    writeMetadataOffsets(out, offsets);

    for (Event<IBytes> e : events) {
      // An edit event carries its original event's metadata first and then its own. An original
      // event carries only its own.
      if (e.isEditEvent()) {
        EncodedDataCodec.writeByte(out, EDIT_EVENT);
        writeMetadata(out, e.originalEvent(), offsets, authorToCode);
      } else {
        EncodedDataCodec.writeByte(out, ORIGINAL_EVENT);
      }

      writeMetadata(out, e, offsets, authorToCode);
      IBytes bytes = e.value();
      EncodedDataCodec.writeInt32(out, bytes.length());
      bytes.copyTo(out);
    }
  }

  @Override
  protected RangeQueryResult readUnchecked(InputStream in) throws IOException {
    DataType<?> valueDataType = dataTypes.getByName(EncodedDataCodec.readString(in));
    long selectedCount = checkNonNegative(EncodedDataCodec.readInt64(in), "selectedCount");
    // Offsets start at zero, so metadata read before any offsets entry is taken as absolute.
    Offsets offsets = new Offsets(0, 0);
    Map<IBytes, String> codeToAuthor = new HashMap<>();
    int n = EncodedDataCodec.readInt32(in);
    // A negative count is rejected here, before it reaches ArrayList's initial capacity, where it
    // would raise an unchecked IllegalArgumentException.
    if (n < 0) { throw new IOException("Negative entry length: " + n); }
    List<Event<IBytes>> events = new ArrayList<>(n);

    for (int i = 0; i < n; i++) {
      byte b = EncodedDataCodec.readByte(in);

      // Entries take effect in stream order. An offsets entry replaces the current offsets for all
      // later events, and an author entry adds to the code table.
      switch (b) {
      case ORIGINAL_EVENT:
        events.add(readOriginalEvent(in, offsets, codeToAuthor)); break;
      case EDIT_EVENT:
        events.add(readEditEvent(in, offsets, codeToAuthor)); break;
      case METADATA_OFFSETS:
        offsets = readMetadataOffsets(in); break;
      case AUTHOR_ENCODING:
        readAuthorEncoding(in, codeToAuthor); break;
      default:
        throw new IOException("Invalid event type: " + b);
      }
    }

    return new RangeQueryResult(valueDataType, selectedCount, events);
  }

  private static long checkNonNegative(long n, String what) throws IOException {
    if (n < 0) {
      throw new IOException("Negative " + what + ": " + n);
    } else {
      return n;
    }
  }

  private static EventImpl<IBytes> readOriginalEvent(InputStream in, Offsets offsets,
      Map<IBytes, String> codeToAuthor) throws IOException {
    EventMetadataImpl metadata = readMetadata(in, offsets, codeToAuthor);
    // The same metadata is passed as both the event's own and its original, so an original event
    // is its own original.
    return EventImpl.createEvent(metadata, metadata, IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
  }

  private static EventImpl<IBytes> readEditEvent(
      InputStream in,
      Offsets offsets,
      Map<IBytes, String> codeToAuthor) throws IOException {
    // The original's metadata is read first, matching the order in which write emits it.
    EventMetadataImpl originalEvent = readMetadata(in, offsets, codeToAuthor);
    EventMetadataImpl metadata = readMetadata(in, offsets, codeToAuthor);
    return EventImpl.createEvent(metadata, originalEvent, IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
  }

  private static void writeMetadata(
      OutputStream out,
      EventMetadata value,
      Offsets offsets,
      Map<String, byte[]> authorToCode) throws IOException {
    // Sequence and timestamp are written as differences from the offsets. For example, sequences
    // 100, 101 and 105 with offset 100 are written as 0, 1 and 5.
    EncodedDataCodec.writeInt64(out, value.sequence() - offsets.sequence());
    EncodedDataCodec.writeInt64(out, value.timestamp() - offsets.timestamp());
    // A repeat author is written as its code bytes; any other author is written as a string.
    byte[] code = authorToCode.get(value.author());

    if (code != null) {
      EncodedDataCodec.writeByteArray(out, code);
    } else {
      EncodedDataCodec.writeString(out, value.author());
    }
  }

  private static EventMetadataImpl readMetadata(
      InputStream in,
      Offsets offsets,
      Map<IBytes, String> codeToAuthor) throws IOException {
    // The sequence addition is overflow-checked, so a corrupt delta fails as IOException instead
    // of wrapping around.
    long sequence = addExactIO(EncodedDataCodec.readInt64(in), offsets.sequence());
    long timestamp = EncodedDataCodec.readInt64(in) + offsets.timestamp();
    byte[] code = EncodedDataCodec.readByteArray(in);
    String decoded = codeToAuthor.get(IBytes.toIBytes(code));
    // A byte array that is not in the code table is taken as the author's UTF-8 text.
    String author = decoded != null ? decoded : CharsetUtils.bytesUTF8ToString(code);
    return new EventMetadataImpl(sequence, timestamp, author);
  }

  private static long addExactIO(long x, long y) throws IOException {
    // Example: Long.MAX_VALUE plus 1 wraps to Long.MIN_VALUE. Both x and y are positive while r is
    // negative, so both XORs have the sign bit set and the AND is negative.
    long r = x + y;
    // Overflow iff both arguments have the opposite sign of the result
    if (((x ^ r) & (y ^ r)) < 0) { throw new IOException(new ArithmeticException("long overflow")); }
    return r;
  }

  private static void writeMetadataOffsets(OutputStream out, Offsets offsets) throws IOException {
    EncodedDataCodec.writeByte(out, METADATA_OFFSETS);
    EncodedDataCodec.writeInt64(out, offsets.sequence());
    EncodedDataCodec.writeInt64(out, offsets.timestamp());
  }

  private static Offsets readMetadataOffsets(InputStream in) throws IOException {
    // The sequence offset must be non-negative, while the timestamp offset may be any value.
    return new Offsets(
        checkNonNegative(EncodedDataCodec.readInt64(in), "offset sequence"),
        EncodedDataCodec.readInt64(in));
  }

  private static Map<String, byte[]> writeAuthorEncodings(
      OutputStream out,
      ImmutableSortedSet<String> repeatAuthors) throws IOException {
    Map<String, byte[]> result = new HashMap<>();
    // Codes are handed out in the set's iteration order, starting with the empty array, so the
    // first repeat author gets the shortest code.
    byte[] code = new byte[] {};

    for (String s : repeatAuthors) {
      result.put(s, code);
      EncodedDataCodec.writeByte(out, AUTHOR_ENCODING);
      EncodedDataCodec.writeByteArray(out, code);
      EncodedDataCodec.writeString(out, s);
      code = nextAuthorCode(code);
    }

    return result;
  }

  /**
   * Counts in little-endian bytes on a copy, leaving the argument untouched. It increments the
   * first byte and carries into the next only when a byte wraps to zero. When every byte wraps, it
   * moves to an all-zero array one byte longer. From the empty array the sequence runs [], [0],
   * [1], ..., [-1], [0,0], [1,0], ..., [-1,0], [0,1]. Each length therefore yields all of its
   * values before growing, and no code repeats.
   */
  static byte[] nextAuthorCode(byte[] code) {
    byte[] result = Arrays.copyOf(code, code.length);

    for (int i = 0; i < result.length; i++) {
      byte n = ++result[i];
      if (n != 0) { return result; }
    }

    return new byte[result.length + 1];
  }

  private static void readAuthorEncoding(InputStream in, Map<IBytes, String> codeToAuthor) throws IOException {
    IBytes code = IBytes.toIBytes(EncodedDataCodec.readByteArray(in));
    // A later entry with the same code replaces the earlier author.
    codeToAuthor.put(code, EncodedDataCodec.readString(in));
  }

  /**
   * Folds every event, in list order, into one Minimums, starting from IDENTITY.
   */
  private static Minimums calculateMinimums(List<Event<IBytes>> events) {
    return
        stream(events).reduce(
            Minimums.IDENTITY,
            Minimums::accumulateMinimums,
            (left, right) -> null);
  }

  @Immutable
  private static final class Offsets {
    /**
     * MAX_VALUE starting values mean the first event's sequence and timestamp always become the
     * minimum.
     */
    private static final Offsets IDENTITY = new Offsets(Long.MAX_VALUE, Long.MAX_VALUE);

    private final long sequence;
    private final long timestamp;

    Offsets(long sequence, long timestamp) {
      this.sequence = sequence;
      this.timestamp = timestamp;
    }

    long sequence() {
      return sequence;
    }

    long timestamp() {
      return timestamp;
    }

    Offsets with(long s, long t) {
      // Offsets does not override equals, so the check in Minimums.withOffsets succeeds only when
      // this method returns the same instance.
      return (s == sequence && t == timestamp) ? this : new Offsets(s, t);
    }

    Offsets accumulateMinimums(Event<?> md) {
      // The minimum covers both the event and its original event, because write also encodes the
      // original's metadata as differences from these offsets.
      EventMetadata oe = md.originalEvent();
      return with(
          min(sequence, min(md.sequence(), oe.sequence())),
          min(timestamp, min(md.timestamp(), oe.timestamp())));
    }
  }

  @Immutable
  private static final class Minimums {
    /**
     * Empty author sets and MAX_VALUE offsets, so the first event folded in sets every field.
     */
    private static final Minimums IDENTITY =
        new Minimums(Offsets.IDENTITY, ImmutableSortedSet.empty(), ImmutableSortedSet.empty());

    private final Offsets offsets;
    /**
     * Holds every author seen at least once; repeatAuthors holds those seen two or more times.
     */
    private final ImmutableSortedSet<String> authors;
    private final ImmutableSortedSet<String> repeatAuthors;

    Minimums(Offsets offsets, ImmutableSortedSet<String> authors, ImmutableSortedSet<String> repeatAuthors) {
      this.offsets = offsets;
      this.authors = authors;
      this.repeatAuthors = repeatAuthors;
    }

    Offsets offsets() {
      return offsets;
    }

    ImmutableSortedSet<String> repeatAuthors() {
      return repeatAuthors;
    }

    /**
     * Relies on with returning the same set instance when the author is already present. A first
     * sighting grows authors, a second grows repeatAuthors, and later sightings change nothing.
     * For example, the authors a, b, a leave repeatAuthors holding only a.
     */
    Minimums withAuthor(String author) {
      ImmutableSortedSet<String> newAuthors = authors.with(author);
      if (newAuthors == authors) {
        ImmutableSortedSet<String> newRepeatAuthors = repeatAuthors.with(author);

        if (newRepeatAuthors == repeatAuthors) {
          return this;
        } else {
          return new Minimums(offsets, newAuthors, newRepeatAuthors);
        }
      } else {
        return new Minimums(offsets, newAuthors, repeatAuthors);
      }
    }

    Minimums withOffsets(Offsets os) {
      return os.equals(offsets) ? this : new Minimums(os, authors, repeatAuthors);
    }

    Minimums accumulateMinimums(Event<?> md) {
      // Each event counts as two author sightings, one for its own author and one for its original
      // event's author. An author on both therefore becomes a repeat even within a single event.
      return withOffsets(offsets.accumulateMinimums(md)).withAuthor(md.author()).withAuthor(md.originalEvent().author());
    }
  }
}
