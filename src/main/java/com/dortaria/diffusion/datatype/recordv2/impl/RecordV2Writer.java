package com.dortaria.diffusion.datatype.recordv2.impl;

import com.dortaria.diffusion.utils.CharsetUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Save a set of records as bytes.
 */
@ThreadSafe
public final class RecordV2Writer {

  /**
   * Convert the records to bytes.
   *
   * @param records the records
   * @return the record bytes
   */
  public byte[] toByteArray(List<List<String>> records) {
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      write(records, baos);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    return baos.toByteArray();
  }

  /**
   * Write the records to a stream.
   *
   * @param records the set of records to save
   * @param out the stream to write to
   */
  public void write(List<List<String>> records, OutputStream out) throws IOException {
    // An empty list writes zero bytes, which the parser reads back as no records.
    if (records.isEmpty()) {
      // Write nothing
    } else if (records.size() == 1 && records.get(0).size() == 0) {
      // Single empty record
      out.write(RecordV2Utils.RECORD_MU);
    } else {
      writeRecords(records, out);
    }
  }

  /**
   * Write the records.
   *
   * @param records the records to write
   * @param out the stream to write to
   * @throws IOException if the stream cannot be written
   */
  private void writeRecords(List<List<String>> records, OutputStream out) throws IOException {
    boolean recordDelimiter = false;

    for (List<String> record : records) {
      if (recordDelimiter) {
        out.write(RecordV2Utils.RECORD_DELIMITER);
      } else {
        recordDelimiter = true;
      }

      // FIELD_MU is written because a record holding just one empty field would otherwise encode
      // to zero bytes, the same as a record with no fields.
      if (record.size() == 1 && "".equals(record.get(0))) {
        // Single empty field
        out.write(RecordV2Utils.FIELD_MU);
      } else {
        boolean fieldDelimiter = false;

        for (String field : record) {
          if (fieldDelimiter) {
            out.write(RecordV2Utils.FIELD_DELIMITER);
          } else {
            fieldDelimiter = true;
          }

          // A null field writes no bytes, so it is read back as an empty string.
          if (field != null) {
            out.write(CharsetUtils.stringToBytesUTF8(field));
          }
        }
      }
    }
  }
}
