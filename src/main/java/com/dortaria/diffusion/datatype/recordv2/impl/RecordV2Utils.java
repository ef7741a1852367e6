package com.dortaria.diffusion.datatype.recordv2.impl;

import java.util.List;

/**
 * Utilities for working with records.
 */
public final class RecordV2Utils {
  /** Delimiter between records */
  public static final byte RECORD_DELIMITER = 0x01;
  /** Delimiter between records as a character */
  public static final char RECORD_DELIMITER_CHAR = 0x01;
  /** Delimiter between records as a string */
  public static final String RECORD_DELIMITER_STRING = Character.toString(RECORD_DELIMITER_CHAR);

  /** Delimiter between fields */
  public static final byte FIELD_DELIMITER = 0x02;
  /** Delimiter between fields as a character */
  public static final char FIELD_DELIMITER_CHAR = 0x02;
  /** Delimiter between fields as a string */
  public static final String FIELD_DELIMITER_STRING = Character.toString(FIELD_DELIMITER_CHAR);

  /** Marker for an empty field */
  public static final byte EMPTY_FIELD = 0x03;
  /** Marker for an empty field as a character */
  public static final char EMPTY_FIELD_CHAR = 0x03;
  /** Marker for an empty field as a string */
  public static final String EMPTY_FIELD_STRING = Character.toString(EMPTY_FIELD_CHAR);

  /** Marker for a single empty record */
  public static final byte RECORD_MU = 0x04;

  /** Marker for a record with a single empty field */
  public static final byte FIELD_MU = 0x05;

  /** Parser for records */
  private static final RecordV2Parser RECORD_PARSER = new RecordV2Parser();
  /** Writer for records */
  private static final RecordV2Writer RECORD_WRITER = new RecordV2Writer();

  /**
   * Utility class; don't call me.
   */
  private RecordV2Utils() {
    // Does nothing
  }

  /**
   * A human readable representation of the bytes.
   *
   * @param bytes the bytes
   * @param offset the offset
   * @param len the number of bytes
   * @return the string of human readable bytes
   */
  public static String bytesToString(byte[] bytes, int offset, int len) {
    final StringBuilder sb = new StringBuilder(len + 50);

    for (int i = offset; i < offset + len; ++i) {
      switch (bytes[i]) {
        case RECORD_DELIMITER:
          sb.append("<RD>");
          break;

        case FIELD_DELIMITER:
          sb.append("<FD>");
          break;

        case EMPTY_FIELD:
          sb.append("<EF>");
          break;

        case RECORD_MU:
          sb.append("<RM>");
          break;

        case FIELD_MU:
          sb.append("<FM>");
          break;

        default:
          // Other bytes are cast to char one at a time, so multi-byte UTF-8 characters show up as
          // several characters.
          sb.append((char) bytes[i]);
          break;
      }
    }

    return sb.toString();
  }

  /**
   * Count the number of records in the bytes.
   *
   * @param bytes the bytes
   * @param offset the offset to where the bytes start
   * @param length the number of bytes in the record
   * @return the number of records in the buffer
   */
  static int recordCount(byte[] bytes, int offset, int length) {
    // A leading RECORD_MU counts as one record without reading the rest of the bytes.
    if (length == 0) {
      return 0;
    } else if (bytes[offset] == RECORD_MU) {
      return 1;
    }

    // The count starts at 1 because n delimiters separate n + 1 records, so "a<RD><RD>b" gives 3.
    int count = 1;
    for (int i = offset; i < offset + length; ++i) {
      if (bytes[i] == RECORD_DELIMITER) {
        ++count;
      }
    }
    return count;
  }

  /**
   * Count the number of fields in the bytes.
   *
   * @param bytes the bytes
   * @param offset the offset to where the bytes start
   * @param length the number of bytes in the field
   * @return the number of fields in the buffer
   */
  static int fieldCount(byte[] bytes, int offset, int length) {
    if (length == 0) {
      return 0;
    } else if (bytes[offset] == FIELD_MU) {
      return 1;
    }

    // The count starts at 1 because n delimiters separate n + 1 fields; fields are counted within
    // a single record's bytes.
    int count = 1;
    for (int i = offset; i < offset + length; ++i) {
      if (bytes[i] == FIELD_DELIMITER) {
        ++count;
      }
    }
    return count;
  }

  /**
   * Search for a delimiter in the bytes.
   *
   * @param bytes the bytes to read
   * @param startIndex the index where the search starts
   * @param endIndex the index to stop the search
   * @param delimiter the value of the delimiter
   * @return the index of the delimiter or the index of the end of the bytes
   */
  static int findDelimiter(byte[] bytes, int startIndex, int endIndex, byte delimiter) {
    int pos = startIndex;
    while (pos < endIndex && bytes[pos] != delimiter) {
      ++pos;
    }

    return pos;
  }

  /**
   * Check whether the bytes represent a record holding a single empty field.
   *
   * @param bytes the bytes
   * @param offset the offset into the bytes
   * @param length the length of the bytes
   * @return {@code true} if the bytes represent a single empty field
   **/
  static boolean recordIsSingleEmptyField(byte[] bytes, int offset, int length) {
    // Either marker means one empty field: FIELD_MU in full values, and EMPTY_FIELD as well in
    // deltas.
    return length == 1 && (bytes[offset] == FIELD_MU || bytes[offset] == EMPTY_FIELD);
  }

  /**
   * Check whether the bytes represent a single empty record.
   *
   * @param bytes the bytes
   * @param offset the offset into the bytes
   * @param length the length of the bytes
   * @return {@code true} if the bytes represent a single empty record
   **/
  static boolean isSingleEmptyRecord(byte[] bytes, int offset, int length) {
    return length == 1 && bytes[offset] == RECORD_MU;
  }

  /**
   * Parse the bytes into records.
   *
   * @param bytes the records data
   * @param offset the offset into the bytes
   * @param length the length of the bytes
   * @return the records
   */
  static List<List<String>> parseRecords(byte[] bytes, int offset, int length) {
    return RECORD_PARSER.parse(bytes, offset, length);
  }

  /**
   * Parse the bytes into records.
   *
   * @param bytes the records data
   * @return the records
   */
  static List<List<String>> parseRecords(byte[] bytes) {
    return RECORD_PARSER.parse(bytes);
  }

  /**
   * Convert the records to bytes.
   *
   * @param records the records
   * @return the record bytes
   */
  public static byte[] recordsToBytes(List<List<String>> records) {
    return RECORD_WRITER.toByteArray(records);
  }
}
