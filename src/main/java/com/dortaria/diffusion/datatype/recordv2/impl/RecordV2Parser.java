package com.dortaria.diffusion.datatype.recordv2.impl;

import com.dortaria.diffusion.utils.CharsetUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * A parser of bytes for records.
 */
@ThreadSafe
final class RecordV2Parser {
  /**
   * Parse the byte array into a list of records.
   *
   * @param bytes the bytes
   * @return a list of records.
   */
  public List<List<String>> parse(byte[] bytes) {
    return parse(bytes, 0, bytes.length);
  }

  /**
   * Parse the byte array into a list of records.
   *
   * @param bytes the bytes
   * @param offset the offset into the byte array
   * @param length the length of data
   * @return a list of records.
   */
  public List<List<String>> parse(byte[] bytes, int offset, int length) {
    // The two special forms are decoded before the byte scan: zero bytes means no records, and a
    // lone RECORD_MU means one record with no fields.
    if (length == 0) {
      return Collections.emptyList();
    } else if (length == 1 && bytes[offset] == RecordV2Utils.RECORD_MU) {
      return Collections.singletonList(Collections.emptyList());
    }

    List<List<String>> records = new ArrayList<>();
    List<String> fields = new ArrayList<>();

    final int end = offset + length;
    int pos = offset;
    for (int i = offset; i < end; ++i) {
      if (bytes[i] == RecordV2Utils.RECORD_DELIMITER) {
        if (i == offset) {
          records.add(new ArrayList<>());
        } else {
          processRecordDelimiter(bytes, records, pos, i, fields);
        }
        pos = i + 1;
      } else if (bytes[i] == RecordV2Utils.FIELD_DELIMITER) {
        addField(bytes, records, pos, i, fields);
        pos = i + 1;
      }
    }

    // The last record has no closing delimiter, so it is flushed here after the loop.
    processEnd(bytes, records, pos, end, fields);

    return records;
  }

  /**
   * Process a record delimiter.
   *
   * @param bytes the bytes
   * @param records the parsed records so far
   * @param startPos the start position of the record
   * @param endPos the end position of the record
   * @param fields the fields so far
   */
  private static void processRecordDelimiter(
      byte[] bytes,
      List<List<String>> records,
      int startPos, int endPos,
      List<String> fields) {
    boolean recordWritten = false;

    if (startPos < endPos) {
      recordWritten = addField(bytes, records, startPos, endPos, fields);
    } else if (startPos > 0 && bytes[startPos - 1] == RecordV2Utils.FIELD_DELIMITER) {
      fields.add("");
    }

    // addField may already have stored the record when it saw a FIELD_MU marker, so the record is
    // not added a second time.
    if (!recordWritten) {
      // A copy is stored because the fields list is cleared and reused for the next record.
      records.add(new ArrayList<>(fields));
    }

    fields.clear();
  }


  /**
   * Handle the end of the delta.
   *
   * @param bytes the bytes
   * @param records the parsed records
   * @param startPos the start position of the field
   * @param endPos the end position of the field
   * @param fields the fields so far
   */
  private static void processEnd(byte[] bytes, List<List<String>> records, int startPos, int endPos, List<String> fields) {
    if (endPos > startPos) {
      addField(bytes, records, startPos, endPos, fields);
    } else {
      // This is reached only when the data ends with a delimiter; since length is at least 1 here,
      // endPos - 1 is always a valid index.
      final byte endByte = bytes[endPos - 1];
      if (endByte == RecordV2Utils.RECORD_DELIMITER) {
        records.add(Collections.emptyList());
      } else if (endByte == RecordV2Utils.FIELD_DELIMITER) {
        fields.add("");
      }
    }

    if (!fields.isEmpty()) {
      records.add(new ArrayList<>(fields));
    }
  }

  /**
   * Add a field.
   *
   * @param bytes the bytes
   * @param records the parsed records
   * @param startPos the start position of the field
   * @param endPos the end position of the field
   * @param fields the fields so far
   * @return {@code true} if the {@code fields} were added to {@code records}.
   */
  private static boolean addField(byte[] bytes, List<List<String>> records, int startPos, int endPos, List<String> fields) {
    final int len = endPos - startPos;

    // FIELD_MU counts as a marker only when it is the first field of a record and stands alone; in
    // any other place it is decoded as field data.
    if (fields.isEmpty() && len == 1 && bytes[startPos] == RecordV2Utils.FIELD_MU) {
      records.add(Collections.singletonList(""));
      return true;
    }

    fields.add(CharsetUtils.bytesUTF8ToString(bytes, startPos, len));

    return false;
  }
}
