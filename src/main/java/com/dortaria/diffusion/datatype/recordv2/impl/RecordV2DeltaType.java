/*
 * Converts between RecordV2 values and their deltas. diff is delegated to the new value.
 * Serialisation uses the delta's own byte range as is, so only RecordV2DeltaImpl deltas are
 * accepted. apply rebuilds a value by pairing old and delta records and then their fields: an
 * empty delta segment keeps the old content, marker bytes handle special cases, and extra delta
 * records or fields are appended with every EMPTY_FIELD byte stripped. The class holds no state,
 * so one instance can serve concurrent calls.
 */
package com.dortaria.diffusion.datatype.recordv2.impl;

import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.recordv2.RecordV2;
import com.dortaria.diffusion.datatype.recordv2.RecordV2Delta;
import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.ThreadSafe;

/**
 * RecordV2 delta type implementation.
 * <P>
 * Byte markers: 1 delimits records, 2 delimits fields, 3 marks a null field
 * (or an unchanged record when it is the whole record), 4 is the single
 * empty-record value and 5 marks a deleted record.
 */
@ThreadSafe
public final class RecordV2DeltaType implements DeltaType<RecordV2,RecordV2Delta> {

    @Override
    public String getName() {
        return "delta";
    }

    @Override
    public void writeDelta(RecordV2Delta delta, OutputStream out) throws IOException {
        // The delta's bytes are already its wire form, so no encoding step is needed.
        toBytes(delta).copyTo(out);
    }

    @Override
    public IBytes toBytes(RecordV2Delta delta) {
        return (RecordV2DeltaImpl)delta;
    }

    @Override
    public RecordV2DeltaImpl readDelta(byte[] in, int offset, int length)
        throws InvalidDataException, IndexOutOfBoundsException {
        return new RecordV2DeltaImpl(in, offset, length);
    }

    @Override
    public RecordV2DeltaImpl readDelta(byte[] in) throws InvalidDataException {
        return new RecordV2DeltaImpl(in);
    }

    @Override
    public RecordV2DeltaImpl readDelta(Bytes bytes) {
        return readDelta(IBytes.toByteArray(bytes));
    }

    @Override
    public RecordV2Delta diff(RecordV2 oldValue, RecordV2 newValue) throws InvalidDataException {
        // The arguments swap here, because the new value computes the delta from the old one.
        return newValue.diff(oldValue);
    }

    @Override
    public RecordV2Delta noChange() {
        return RecordV2DeltaImpl.NO_CHANGE;
    }

    @Override
    public boolean isValueCheaper(RecordV2 value, RecordV2Delta delta) throws InvalidDataException {
        // The value is chosen only when strictly shorter; on equal lengths the delta is kept.
        return value.length() < (((RecordV2DeltaImpl)delta).length());
    }

    @Override
    public RecordV2 apply(RecordV2 oldValue, RecordV2Delta delta) throws InvalidDataException {
        RecordV2DeltaImpl deltaImpl = (RecordV2DeltaImpl)delta;
        // Empty and single-RECORD_MU deltas replace the value outright, whatever the old value
        // was.
        if (deltaImpl.length() == 0) {
            return RecordV2Impl.EMPTY_VALUE;
        }
        if (deltaImpl.length() == 1 && deltaImpl.bytes()[deltaImpl.offset()] == RecordV2Utils.RECORD_MU) {
            return RecordV2Impl.RECORD_MU_VALUE;
        }
        // The old value must be a RecordV2Impl, because its raw byte range is read directly.
        RecordV2Impl value = (RecordV2Impl) oldValue;
        try {
            return applyDelta(
                value.bytes(),
                value.offset(),
                value.length(),
                deltaImpl.bytes(),
                deltaImpl.offset(),
                deltaImpl.length());
        } catch (IOException ex) {
            // IOException is rethrown as InvalidDataException so that callers see only that one
            // exception type.
            throw new InvalidDataException(ex);
        }
    }

    private static RecordV2 applyDelta(
        byte[] vBytes,
        int vOffset,
        int vLength,
        byte[] dBytes,
        int dOffset,
        int dLength) throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // If the old value is empty or is the lone RECORD_MU, there is nothing to merge, and the
        // delta becomes the whole new value with its EMPTY_FIELD bytes removed.
        if (vLength == 0 || (vLength == 1 && vBytes[vOffset] == RecordV2Utils.RECORD_MU)) {
            copyRemainingDelta(dBytes, dOffset, dLength, out);
        }
        else {
            int vCount = RecordV2Utils.recordCount(vBytes, vOffset, vLength);
            int dCount = RecordV2Utils.recordCount(dBytes, dOffset, dLength);
            // Records pair up only to the smaller count, so old records beyond the delta's count
            // are dropped. For example, 3 old records and 2 delta records yield 2 records.
            int same = Math.min(vCount, dCount);

            int vStart = vOffset;
            int vEnd = vOffset;
            int dStart = dOffset;
            int dEnd = dOffset;
            // Writes a record delimiter before every paired record except the first.
            boolean delimiter = false;
            for (int i = 0; i < same; i++) {
                vEnd = RecordV2Utils.findDelimiter(vBytes, vEnd, vOffset + vLength, RecordV2Utils.RECORD_DELIMITER);
                dEnd = RecordV2Utils.findDelimiter(dBytes, dEnd, dOffset + dLength, RecordV2Utils.RECORD_DELIMITER);

                if (delimiter) {
                    out.write(RecordV2Utils.RECORD_DELIMITER);
                }
                else {
                    delimiter = true;
                }

                applyRecordDelta(vBytes, vStart, vEnd - vStart, dBytes, dStart, dEnd - dStart, out);

                // Pre-incrementing steps past the delimiter that was just found, so the next
                // search starts inside the next record.
                vStart = ++vEnd;
                dStart = ++dEnd;
            }

            if (dCount > vCount) {
                // Starts one byte back to include the delimiter before the first extra record. For
                // example, dStart 10 writes from byte 9 to the end. Any byte 3 in the extra
                // records is stripped.
                copyRemainingDelta(dBytes, dStart - 1, dOffset + dLength - dStart + 1, out);
            }
        }

        return new RecordV2Impl(out.toByteArray());
    }

    private static void applyRecordDelta(
        byte[] vBytes,
        int vOffset,
        int vLength,
        byte[] dBytes,
        int dOffset,
        int dLength,
        ByteArrayOutputStream out) throws IOException {
        // An empty delta record writes nothing, so the output record at this position is empty.
        if (dLength == 0) {
            return;
        }
        // A lone EMPTY_FIELD makes the record a single empty field, and a lone FIELD_MU keeps only
        // the old record's first field.
        if (dLength == 1 && dBytes[dOffset] == RecordV2Utils.EMPTY_FIELD) {
            out.write(RecordV2Utils.FIELD_MU);
        }
        else if (dLength == 1 && dBytes[dOffset] == RecordV2Utils.FIELD_MU) {
            int endPos = RecordV2Utils.findDelimiter(vBytes, vOffset, vOffset + vLength, RecordV2Utils.FIELD_DELIMITER);
            out.write(vBytes, vOffset, endPos - vOffset);
        }
        else if (vLength == 0 || RecordV2Utils.recordIsSingleEmptyField(vBytes, vOffset, vLength)) {
            copyRemainingDelta(dBytes, dOffset, dLength, out);
        }
        else {
            applyRecordFields(vBytes, vOffset, vLength, dBytes, dOffset, dLength, out);
        }
    }

    private static void applyRecordFields(
        byte[] vBytes,
        int vOffset,
        int vLength,
        byte[] dBytes,
        int dOffset,
        int dLength,
        ByteArrayOutputStream out) throws IOException {

        int fieldCount = RecordV2Utils.fieldCount(vBytes, vOffset, vLength);
        int deltaFieldCount = RecordV2Utils.fieldCount(dBytes, dOffset, dLength);
        // Fields pair up the same way records do, so old fields beyond the delta's field count are
        // dropped.
        int same = Math.min(fieldCount, deltaFieldCount);

        int vStart = vOffset;
        int vEnd = vOffset;
        int dStart = dOffset;
        int dEnd = dOffset;
        boolean delimiter = false;
        for (int i = 0; i < same; i++) {
            vEnd = RecordV2Utils.findDelimiter(vBytes, vEnd, vOffset + vLength, RecordV2Utils.FIELD_DELIMITER);
            dEnd = RecordV2Utils.findDelimiter(dBytes, dEnd, dOffset + dLength, RecordV2Utils.FIELD_DELIMITER);

            if (delimiter) {
                out.write(RecordV2Utils.FIELD_DELIMITER);
            }
            else {
                delimiter = true;
            }

            applyDeltaField(vBytes, vStart, vEnd - vStart, dBytes, dStart, dEnd - dStart, out);

            vStart = ++vEnd;
            dStart = ++dEnd;
        }

        if (deltaFieldCount > fieldCount) {
            // Starting one byte back keeps the field delimiter that comes before the first extra
            // field.
            copyRemainingDelta(dBytes, dStart - 1, dOffset + dLength - dStart + 1, out);
        }
    }

    private static void applyDeltaField(
        byte[] vBytes,
        int vOffset,
        int vLength,
        byte[] dBytes,
        int dOffset,
        int dLength,
        ByteArrayOutputStream out) throws IOException {
        // An empty delta field keeps the old field's bytes, and a lone EMPTY_FIELD writes nothing,
        // leaving the field empty. Any other delta content replaces the field.
        if (dLength == 0) {
            out.write(vBytes, vOffset, vLength);
        }
        else if (!(dLength == 1 && dBytes[dOffset] == RecordV2Utils.EMPTY_FIELD)) {
            out.write(dBytes, dOffset, dLength);
        }
    }

    /**
     * Every EMPTY_FIELD byte is dropped, including those inside fields, not only lone ones.
     */
    private static void copyRemainingDelta(byte[] bytes, int offset, int length, ByteArrayOutputStream out) {
        for (int i = offset; i < offset + length; i++) {
            byte b = bytes[i];
            if (b != RecordV2Utils.EMPTY_FIELD) {
                out.write(b);
            }
        }
    }
}
