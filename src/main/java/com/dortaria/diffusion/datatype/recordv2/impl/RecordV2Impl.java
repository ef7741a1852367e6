package com.dortaria.diffusion.datatype.recordv2.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.AbstractBytes;
import com.dortaria.diffusion.datatype.recordv2.RecordV2;
import com.dortaria.diffusion.datatype.recordv2.RecordV2Delta;
import com.dortaria.diffusion.datatype.recordv2.impl.model.RecordModelImpl;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.SchemaImpl;
import com.dortaria.diffusion.datatype.recordv2.model.RecordModel;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Implementation of records.
 */
@Immutable
public final class RecordV2Impl extends AbstractBytes implements RecordV2 {
  /** Record value for no records */
  public static final RecordV2 EMPTY_VALUE = new RecordV2Impl(new byte[0]);
  /** Record value for a single empty record */
  public static final RecordV2 RECORD_MU_VALUE = new RecordV2Impl(new byte[]{RecordV2Utils.RECORD_MU});

  /**
   * Constructor.
   *
   * @param buffer the buffer record value
   */
  public RecordV2Impl(byte[] buffer) {
    this(buffer, 0, buffer.length);
  }

  /**
   * Constructor.
   *
   * @param buffer the buffer record value
   * @param offset the offset into the buffer
   * @param length the length of the buffer
   */
  public RecordV2Impl(byte[] buffer, int offset, int length) {
    super(buffer, offset, length);
  }

  @Override
  public RecordModel asModel(Schema schema) {
    return new RecordModelImpl((SchemaImpl) schema, asRecords(), false);
  }

  @Override
  public RecordModel asValidatedModel(Schema schema) throws InvalidDataException {
    return new RecordModelImpl((SchemaImpl) schema, asRecords(), true);
  }

  @Override
  public List<List<String>> asRecords() {
    return RecordV2Utils.parseRecords(bytes(), offset(), length());
  }

  @Override
  public List<String> asFields() {
    List<List<String>> records = asRecords();

    List<String> fields = new ArrayList<>();

    for (List<String> record : records) {
      fields.addAll(record);
    }

    return fields;
  }

  @Override
  public RecordV2Delta diff(RecordV2 original) throws InvalidDataException {
    // Only another RecordV2Impl is accepted; any other RecordV2 implementation fails this cast
    // with ClassCastException.
    RecordV2Impl old = (RecordV2Impl) original;

    final byte[] oldBytes = old.bytes();
    final int oldOffset = old.offset();
    final int oldLength = old.length();

    final byte[] newBytes = bytes();
    final int newOffset = offset();
    final int newLength = length();

    // The empty value and the single empty record are checked before the general diff, because a
    // stray RECORD_MU byte read as a normal record would be diffed as if it held data.
    if (newLength == 0) {
      if (oldLength == 0) {
        return RecordV2DeltaImpl.NO_CHANGE;
      } else {
        // Any non-empty old value becomes empty: the delta has no bytes and reports records
        // removed from index 0.
        return deltaForEmptyNewValue();
      }
    } else if (RecordV2Utils.isSingleEmptyRecord(newBytes, newOffset, newLength)) {
      if (RecordV2Utils.isSingleEmptyRecord(oldBytes, oldOffset, oldLength)) {
        return RecordV2DeltaImpl.NO_CHANGE;
      } else {
        // The old record count sets how the removal is reported: none, only the fields of record
        // 0, or records from index 1 plus the fields of record 0.
        return deltaForSingleEmptyRecordNewValue(RecordV2Utils.recordCount(oldBytes, oldOffset, oldLength));
      }
    } else if (oldLength == 0) {
      // With nothing before, the whole new value is the delta and every record counts as added
      // from index 0.
      return deltaForAllNewRecords(newBytes, newOffset, newLength);
    } else if (RecordV2Utils.isSingleEmptyRecord(oldBytes, oldOffset, oldLength)) {
      return deltaForOldSingleEmptyRecord(newBytes, newOffset, newLength);
    } else {
      final DiffResult result;
      try {
        result = diffRecords(oldBytes, oldOffset, oldLength, newBytes, newOffset, newLength);
      } catch (IOException ex) {
        throw new InvalidDataException(ex);
      }

      if (result.hasChanges()) {
        final byte[] delta = result.getDelta();
        // The delta is a fresh array, so its offset is always 0 and its length is the array
        // length.
        return new RecordV2DeltaImpl(delta, 0, delta.length, result.getRecordChanges(), result.getFieldChanges());
      } else {
        return RecordV2DeltaImpl.NO_CHANGE;
      }
    }
  }

  /**
   * Calculate the delta between the bytes at {@code oldOffset} for {@code oldLength} against the bytes at
   * {@code newOffset} for {@code newLength}.
   *
   * @param oldBytes the old bytes
   * @param oldOffset the offset for old bytes
   * @param oldLength length of the old bytes
   * @param newBytes the new bytes
   * @param newOffset the offset for new bytes
   * @param newLength length of the new bytes
   * @return the deltas
   * @throws IOException on error
   */
  private static DiffResult diffRecords(
      byte[] oldBytes,
      int oldOffset, int oldLength,
      byte[] newBytes,
      int newOffset, int newLength) throws IOException {
    final DiffResult result = new DiffResult();
    final int oldCount = RecordV2Utils.recordCount(oldBytes, oldOffset, oldLength);
    final int newCount = RecordV2Utils.recordCount(newBytes, newOffset, newLength);
    final int same = Math.min(oldCount, newCount);

    int oldStart = oldOffset;
    int oldEnd = oldOffset;
    int newStart = newOffset;
    int newEnd = newOffset;

    boolean delimiter = false;
    for (int i = 0; i < same; ++i) {
      // findDelimiter returns the end bound when there is no delimiter, so the last record ends at
      // oldOffset + oldLength and the +1 below steps past that end only once the loop is done.
      oldEnd = RecordV2Utils.findDelimiter(oldBytes, oldEnd, oldOffset + oldLength, RecordV2Utils.RECORD_DELIMITER);
      newEnd = RecordV2Utils.findDelimiter(newBytes, newEnd, newOffset + newLength, RecordV2Utils.RECORD_DELIMITER);

      if (delimiter) {
        result.write(RecordV2Utils.RECORD_DELIMITER);
      } else {
        delimiter = true;
      }

      // Records are diffed pairwise only up to the shorter count; the extra records are handled
      // after the loop.
      diffRecord(i, oldBytes, oldStart, oldEnd - oldStart, newBytes, newStart, newEnd - newStart, result);
      oldStart = oldEnd = oldEnd + 1;
      newStart = newEnd = newEnd + 1;
    }

    if (newCount != oldCount) {
      if (newCount > oldCount) {
        // Starting at newStart - 1 copies the RECORD_DELIMITER that ends the last shared record,
        // so the appended records stay separated from it. For example, with old "a" and new
        // "a<RD>b", newStart is 2 and the bytes "<RD>b" are written.
        result.write(newBytes, newStart - 1, newOffset + newLength - newStart + 1);
      }
      // When records are removed nothing is written; the removal shows only in the record change
      // entry, which starts at the first unmatched index.
      result.setRecordsChanged(newCount > oldCount, same);
    }

    return result;
  }

  /**
   * Calculate the delta between the bytes at {@code oldOffset} for {@code oldLength} against the bytes at
   * {@code newOffset} for {@code newLength}.
   *
   * @param recordIndex the index of the record being compared
   * @param oldBytes the old bytes
   * @param oldOffset the offset for old bytes
   * @param oldLength length of the old bytes
   * @param newBytes the new bytes
   * @param newOffset the offset for new bytes
   * @param newLength length of the new bytes
   * @param result the result (to be modified)
   */
  private static void diffRecord(
      int recordIndex,
      byte[] oldBytes,
      int oldOffset, int oldLength,
      byte[] newBytes,
      int newOffset, int newLength,
      DiffResult result) throws IOException {
    // An empty new record writes nothing, so its slot between record delimiters stays empty in the
    // delta.
    if (newLength == 0) {
      if (oldLength != 0) {
        result.setFieldsRemoved(recordIndex, 0);
      }

      return;
    } else if (RecordV2Utils.recordIsSingleEmptyField(newBytes, newOffset, newLength)) {
      // A single empty field may be encoded as either FIELD_MU or EMPTY_FIELD, so both forms are
      // matched here before any field-by-field compare.
      diffWhenNewIsSingleEmptyField(recordIndex, oldBytes, oldOffset, oldLength, result);
    } else if (oldLength == 0) {
      result.write(newBytes, newOffset, newLength);
      result.setFieldsAdded(recordIndex, 0);
    } else if (RecordV2Utils.recordIsSingleEmptyField(oldBytes, oldOffset, oldLength)) {
      diffWhenOldIsSingleEmptyField(recordIndex, newBytes, newOffset, newLength, result);
    } else {
      diffRecordFields(recordIndex, oldBytes, oldOffset, oldLength, newBytes, newOffset, newLength, result);
    }
  }

  /**
   * Calculate the delta between the bytes at {@code oldOffset} for {@code oldLength} when the new record is a single
   * empty field.
   *
   * @param recordIndex the index of the record being compared
   * @param oldBytes the old bytes
   * @param oldOffset the offset for old bytes
   * @param oldLength length of the old bytes
   * @param result the result (to be modified)
   */
  private static void diffWhenNewIsSingleEmptyField(
      int recordIndex,
      byte[] oldBytes,
      int oldOffset, int oldLength,
      DiffResult result) {
    if (RecordV2Utils.recordIsSingleEmptyField(oldBytes, oldOffset, oldLength)) {
      // FIELD_MU writes a non-empty marker for "unchanged single empty field" without flagging a
      // change.
      result.write(RecordV2Utils.FIELD_MU);
    } else {
      final int oldCount = RecordV2Utils.fieldCount(oldBytes, oldOffset, oldLength);

      if (oldCount > 1) {
        // Removal is reported from field 1 because field 0 stays, now empty.
        result.setFieldsRemoved(recordIndex, 1);
      }

      result.write(RecordV2Utils.EMPTY_FIELD);
      result.setChanged();
    }
  }

  /**
   * Calculate the delta for the single field when the old record is a single empty field.
   *
   * @param recordIndex the index of the record being compared
   * @param newBytes the new bytes
   * @param newOffset the offset for new bytes
   * @param newLength length of the new bytes
   * @param result the result (to be modified)
   */
  private static void diffWhenOldIsSingleEmptyField(
      int recordIndex,
      byte[] newBytes,
      int newOffset, int newLength,
      DiffResult result) {
    // The new record is at least one byte long here; a zero-length record returned earlier in
    // diffRecord.
    final byte b = newBytes[newOffset];
    // A leading EMPTY_FIELD only repeats the empty field that is already in place, so that byte is
    // dropped.
    if (b == RecordV2Utils.EMPTY_FIELD) {
      // Already represented in delta
      result.write(newBytes, newOffset + 1, newLength - 1);
    } else {
      result.write(newBytes, newOffset, newLength);
      // When the first field is empty (the record starts with FIELD_DELIMITER), field 0 is
      // unchanged; only the added fields count as a change.
      if (b != RecordV2Utils.FIELD_DELIMITER) {
        result.setChanged();
      }
    }

    if (RecordV2Utils.fieldCount(newBytes, newOffset, newLength) > 1) {
      result.setFieldsAdded(recordIndex, 1);
    }
  }

  /**
   * Calculate the delta between the bytes at {@code oldOffset} for {@code oldLength} against the bytes at
   * {@code newOffset} for {@code newLength}.
   *
   * @param recordIndex the index of the record being compared
   * @param oldBytes the old bytes
   * @param oldOffset the offset for old bytes
   * @param oldLength length of the old bytes
   * @param newBytes the new bytes
   * @param newOffset the offset for new bytes
   * @param newLength length of the new bytes
   * @param result the result (to be modified)
   */
  private static void diffRecordFields(
      int recordIndex,
      byte[] oldBytes,
      int oldOffset, int oldLength,
      byte[] newBytes,
      int newOffset, int newLength,
      DiffResult result) throws IOException {
    final int oldCount = RecordV2Utils.fieldCount(oldBytes, oldOffset, oldLength);
    final int newCount = RecordV2Utils.fieldCount(newBytes, newOffset, newLength);
    final int same = Math.min(oldCount, newCount);

    int oldStart = oldOffset;
    int oldEnd = oldOffset;
    int newStart = newOffset;
    int newEnd = newOffset;

    boolean delimiter = false;
    // The starting size lets the code tell whether this record wrote any bytes at all.
    final int startSize = result.size();

    for (int i = 0; i < same; ++i) {
      oldEnd = RecordV2Utils.findDelimiter(oldBytes, oldEnd, oldOffset + oldLength, RecordV2Utils.FIELD_DELIMITER);
      newEnd = RecordV2Utils.findDelimiter(newBytes, newEnd, newOffset + newLength, RecordV2Utils.FIELD_DELIMITER);

      if (delimiter) {
        result.write(RecordV2Utils.FIELD_DELIMITER);
      } else {
        delimiter = true;
      }

      diffField(oldBytes, oldStart, oldEnd - oldStart, newBytes, newStart, newEnd - newStart, result);

      oldStart = oldEnd = oldEnd + 1;
      newStart = newEnd = newEnd + 1;
    }

    // Any remaining fields have to be changed
    if (newCount != oldCount) {
      if (newCount > oldCount) {
        // As with records, the copy starts one byte back so the FIELD_DELIMITER comes with the
        // appended fields.
        result.write(newBytes, newStart - 1, newOffset + newLength - newStart + 1);
        result.setFieldsAdded(recordIndex, same);
      } else {
        result.setFieldsRemoved(recordIndex, same);
      }
    }

    // A single unchanged field would otherwise leave the record's delta empty, which stands for an
    // empty record, so FIELD_MU marks it instead.
    if (newCount == 1 && startSize == result.size()) {
      result.write(RecordV2Utils.FIELD_MU);
    }
  }

  /**
   * Calculate the delta between the bytes at {@code oldOffset} for {@code oldLength} against the bytes at
   * {@code newOffset} for {@code newLength}.
   *
   * @param oldBytes the old bytes
   * @param oldOffset the offset for old bytes
   * @param oldLength length of the old bytes
   * @param newBytes the new bytes
   * @param newOffset the offset for new bytes
   * @param newLength length of the new bytes
   * @param result the result (to be modified)
   */
  private static void diffField(
      byte[] oldBytes,
      int oldOffset, int oldLength,
      byte[] newBytes,
      int newOffset, int newLength,
      DiffResult result) throws IOException {
    if (fieldsAreEqual(oldBytes, oldOffset, oldLength, newBytes, newOffset, newLength)) {
      return;
    } else if (newLength == 0) {
      // EMPTY_FIELD is written because zero bytes here would mean "unchanged".
      result.write(RecordV2Utils.EMPTY_FIELD);
    } else {
      result.write(newBytes, newOffset, newLength);
    }

    result.setChanged();
  }

  /**
   * Check if the two fields are equal.
   *
   * Note that with {@link RecordV2Utils#EMPTY_FIELD} allowing empty fields (including a single field with a length of
   * zero) then these kinds of fields are considered as empty.
   *
   * @param oldBytes the old bytes
   * @param oldOffset the offset for old bytes
   * @param oldLength length of the old bytes
   * @param newBytes the new bytes
   * @param newOffset the offset for new bytes
   * @param newLength length of the new bytes
   * @return {@code true} if the two fields are deemed to be equal
   */
  private static boolean fieldsAreEqual(
      byte[] oldBytes,
      int oldOffset, int oldLength,
      byte[] newBytes,
      int newOffset, int newLength) throws IOException {
    if (oldLength == newLength) {
      if (oldLength == 0) {
        return true;
      } else {
        // Lengths are equal at this point, so a byte-by-byte compare over oldLength covers both
        // fields.
        return fieldEquals(oldBytes, oldOffset, newBytes, newOffset, oldLength);
      }
    } else if (oldLength == 1 && oldBytes[oldOffset] == RecordV2Utils.EMPTY_FIELD && newLength == 0) {
      return true;
    } else if (newLength == 1 && newBytes[newOffset] == RecordV2Utils.EMPTY_FIELD && oldLength == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Calculate whether two fields are equal.
   *
   * @param oldBytes the old bytes
   * @param oldOffset the offset for old bytes
   * @param newBytes the new bytes
   * @param newOffset the offset for new bytes
   * @param length the length
   * @return {@code true} if the two fields are deemed to be equal
   */
  private static boolean fieldEquals(byte[] oldBytes, int oldOffset, byte[] newBytes, int newOffset, int length) {
    for (int i = 0; i < length; ++i) {
      if (oldBytes[oldOffset + i] != newBytes[newOffset + i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Get the {@link RecordV2Delta} required to replace a non-empty value with and empty value.
   *
   * @return the delta
   */
  private static RecordV2Delta deltaForEmptyNewValue() {
    return new RecordV2DeltaImpl(
        new byte[0],
        0,
        0,
        Pair.of(false, 0),
        Collections.emptyMap());
  }

  /**
   * Get the {@link RecordV2Delta} required to replace a non-empty value with a single empty record.
   *
   * @param oldRecordCount the number of records in the old value
   * @return the delta
   */
  private static RecordV2Delta deltaForSingleEmptyRecordNewValue(int oldRecordCount) {
    switch (oldRecordCount) {
      case 0:
        return new RecordV2DeltaImpl(
            new byte[]{RecordV2Utils.RECORD_MU},
            0, 1,
            Pair.of(true, 0),
            Collections.emptyMap());

      // With one old record, the record stays and only its fields are reported removed from index
      // 0, so no record change entry is needed (null).
      case 1:
        return new RecordV2DeltaImpl(
            new byte[]{RecordV2Utils.RECORD_MU},
            0, 1,
            null,
            Collections.singletonMap(0, Pair.of(false, 0)));

      default:
        return new RecordV2DeltaImpl(
            new byte[]{RecordV2Utils.RECORD_MU},
            0, 1,
            Pair.of(false, 1),
            Collections.singletonMap(0, Pair.of(false, 0)));
    }
  }

  /**
   * Get the {@link RecordV2Delta} required when replacing an empty value with a non-empty value.
   *
   * @param newBytes the new bytes
   * @param newOffset the offset for new bytes
   * @param newLength length of the new bytes
   * @return the delta
   */
  private static RecordV2Delta deltaForAllNewRecords(byte[] newBytes, int newOffset, int newLength) {
    return new RecordV2DeltaImpl(
        newBytes, newOffset, newLength,
        Pair.of(true, 0),
        Collections.emptyMap());
  }

  /**
   * Get the {@link RecordV2Delta} required when replacing a single empty record with a non-empty value.
   *
   * @param newBytes the new bytes
   * @param newOffset the offset for new bytes
   * @param newLength length of the new bytes
   * @return the delta
   */
  private static RecordV2Delta deltaForOldSingleEmptyRecord(byte[] newBytes, int newOffset, int newLength) {
    final int newRecordCount = RecordV2Utils.recordCount(newBytes, newOffset, newLength);

    if (newRecordCount == 1) {
      return new RecordV2DeltaImpl(
          newBytes, newOffset, newLength,
          null,
          Collections.singletonMap(0, Pair.of(true, 0)));
    } else {
      return new RecordV2DeltaImpl(
          newBytes, newOffset, newLength,
          Pair.of(true, 1),
          newBytes[newOffset] == RecordV2Utils.RECORD_DELIMITER
              ? Collections.emptyMap()
              // Empty field will already be added at the start of the delta
              : Collections.singletonMap(0, Pair.of(true, 0)));
    }
  }

  /**
   * @return the record data a string
   */
  @Override
  public String toString() {
    return RecordV2Utils.bytesToString(bytes(), offset(), length());
  }

  /**
   * Delta result builder.
   * <pre>
   *   deltas         = record delta / record delta RD record delta
   *   record delta   = EMPTY
   *                  / field delta
   *                  / field delta FD field delta
   *   field delta    = EMPTY
   *                  / new data
   *                  = / <EF/>
   * </pre>
   */
  private static final class DiffResult {
    /** The delta */
    private final ByteArrayOutputStream delta = new ByteArrayOutputStream();
    /** Flag to indicate any changes */
    private boolean hasChanges = false;

    /** The records that have been added/removed */
    private Pair<Boolean, Integer> recordChanges = null;
    /** The fields that have been added/removed */
    private final Map<Integer, Pair<Boolean, Integer>> fieldChanges = new HashMap<>();

    /**
     * Append a byte to the delta.
     *
     * @param b the byte to append
     */
    private void write(byte b) {
      delta.write(b);
    }

    /**
     * Append a byte array to the delta.
     *
     * @param b the byte array to append
     * @param off the offset into the byte array
     * @param len the number of bytes to append
     */
    private void write(byte[] b, int off, int len) {
      delta.write(b, off, len);
    }

    /**
     * Get the delta as a byte array.
     *
     * @return the delta bytes
     */
    private byte[] getDelta() {
      return delta.toByteArray();
    }

    /**
     * @return the current size of the delta being built
     */
    private int size() {
      return delta.size();
    }

    /**
     * Mark the delta has any change.
     */
    private void setChanged() {
      hasChanges = true;
    }

    /**
     * @return {@code true} if there are any changes
     */
    private boolean hasChanges() {
      return hasChanges;
    }

    /**
     * Set that the number of records has changed.
     *
     * @param added {@code true} if records have been added; {@code false} if record have been removed
     * @param index the index of the first changed record
     */
    private void setRecordsChanged(boolean added, int index) {
      recordChanges = Pair.of(added, index);
      hasChanges = true;
    }

    /**
     * Get the records that have been changed.
     *
     * @return the changed records
     */
    private Pair<Boolean, Integer> getRecordChanges() {
      return recordChanges;
    }

    /**
     * Set the added fields for a record.
     *
     * @param recordIndex the index of the record
     * @param fieldIndex the index of the first added field
     */
    private void setFieldsAdded(int recordIndex, int fieldIndex) {
      fieldChanges.put(recordIndex, Pair.of(true, fieldIndex));
      hasChanges = true;
    }

    /**
     * Set the removed fields for a record.
     *
     * @param recordIndex the index of the record
     * @param fieldIndex the index of the first removed field
     */
    private void setFieldsRemoved(int recordIndex, int fieldIndex) {
      fieldChanges.put(recordIndex, Pair.of(false, fieldIndex));
      hasChanges = true;
    }

    /**
     * Get the fields that have been changed.
     *
     * @return the changed fields (possibly empty)
     */
    private Map<Integer, Pair<Boolean, Integer>> getFieldChanges() {
      // An empty result returns the shared immutable map rather than the builder's own map.
      if (fieldChanges.isEmpty()) {
        return Collections.emptyMap();
      } else {
        return fieldChanges;
      }
    }
  }
}
