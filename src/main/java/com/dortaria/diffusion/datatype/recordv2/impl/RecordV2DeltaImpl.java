/*
 * Holds a delta's encoded bytes and, optionally, metadata about record and field counts, and turns
 * them into a list of changes interpreted against a schema. changes parses the bytes into records
 * of string fields. It then walks the schema's records and fields in order, advancing one running
 * record position and, within each record, one running field position through the parsed data. A
 * non-empty delta field becomes a FIELD_CHANGED entry. The metadata adds RECORDS_ADDED/REMOVED or
 * FIELDS_ADDED/REMOVED entries. Shortfalls or excesses against the schema throw
 * SchemaViolationException.
 */
package com.dortaria.diffusion.datatype.recordv2.impl;

import com.dortaria.diffusion.datatype.internal.AbstractBytes;
import com.dortaria.diffusion.datatype.recordv2.RecordV2Delta;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link RecordV2Delta}
 *
 */
@Immutable
public class RecordV2DeltaImpl extends AbstractBytes implements RecordV2Delta {

    /**
     * Delta representing no change.
     */
    public static final RecordV2Delta NO_CHANGE = new RecordV2Delta() {
        @Override
        public List<Change> changes(Schema schema) {
            // Returns an empty list for any schema without looking at it, since this delta has no
            // bytes to parse.
            return Collections.emptyList();
         }
    };

    /**
     * Null means no change in the record count. Otherwise, true selects RECORDS_ADDED and false
     * RECORDS_REMOVED, and the Integer is an absolute position in the delta's record list that
     * marks the boundary.
     */
    private final Pair<Boolean, Integer> theRecordChanges;
    /**
     * Keyed by a record's absolute position in the delta data, with the same Boolean and
     * absolute-position meaning for that record's fields. A missing key means that record's field
     * count did not change.
     */
    private final Map<Integer, Pair<Boolean, Integer>> theFieldChanges;

    RecordV2DeltaImpl(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    RecordV2DeltaImpl(byte[] bytes, int offset, int length) {
        // A delta read from plain bytes carries no count metadata, so its changes list can hold
        // only FIELD_CHANGED entries.
        this(
            bytes,
            offset,
            length,
            null,
            Collections.<Integer, Pair<Boolean, Integer>>emptyMap());
    }

    RecordV2DeltaImpl(
        byte[] bytes,
        int offset,
        int length,
        Pair<Boolean, Integer> recordChanges,
        Map<Integer, Pair<Boolean, Integer>> fieldChanges) {
        // The map is kept as passed in, without a defensive copy.
        super(bytes, offset, length);
        theRecordChanges = recordChanges;
        theFieldChanges = fieldChanges;
    }

    @Override
    public List<Change> changes(Schema schema) {
        List<Change> changes = new ArrayList<>();
        // The bytes are parsed again on every call, and nothing is cached.
        List<List<String>> data = RecordV2Utils.parseRecords(bytes(), offset(), length());
        int recordIndex = 0;
        // recordIndex carries over between schema records, so each one consumes the next slice of
        // the data, starting where the previous one stopped.
        for (Schema.Record schemaRecord : schema.getRecords()) {
            // Checks that the minimum for this record type still fits. For example, at recordIndex
            // 2 with min 3 and 4 data records, 4 < 5, so it throws.
            if (data.size() < recordIndex + schemaRecord.getMin()) {
                throw new SchemaViolationException(
                    "Insufficient records of type " + schemaRecord.getName() + " in delta for schema");
            }
            if (!schemaRecord.isVariable()) {
                recordIndex = processFixedRecordChanges(schemaRecord, recordIndex, data, changes);
            }
            else {
                recordIndex = processVariableRecordChanges(schemaRecord, recordIndex, data, changes);
            }
        }
        return changes;
    }

    private int processFixedRecordChanges(
        Schema.Record schemaRecord,
        int startIndex,
        List<List<String>> data,
        List<Change> changes) {

        int recordIndex = startIndex;
        // A fixed record consumes exactly getMin entries. The check in changes guarantees that
        // data.get stays in range. The argument i is the occurrence number within this record
        // type, while recordIndex is the absolute position.
        for (int i = 0; i < schemaRecord.getMin(); i++) {
            processRecordChanges(recordIndex, schemaRecord, i, data.get(recordIndex), changes);
            recordIndex++;
        }
        return recordIndex;
    }

    private int processVariableRecordChanges(
        Schema.Record schemaRecord,
        int startIndex,
        List<List<String>> data,
        List<Change> changes) {

        // This is the total record count of the whole delta, not the count remaining after
        // startIndex.
        int numberOfNewRecords = data.size();
        int maxAllowed = schemaRecord.getMax();
        // A max of -1 means unbounded. For example, at startIndex 1 with max 2 and 4 data records,
        // 4 > 3, so it throws.
        if (maxAllowed != -1 && numberOfNewRecords > startIndex + maxAllowed) {
            throw new SchemaViolationException("Too many records of type " + schemaRecord.getName()
                + " in delta for schema");
        }

        int recordIndex = startIndex;
        int matchRecordCount;
        // When records were added, only the records before the boundary are walked for field
        // changes, and the added ones are reported as a single RECORDS_ADDED entry. Otherwise
        // walking continues to the end of the data, so a variable record type consumes everything
        // that is left.
        if (theRecordChanges != null && theRecordChanges.getFirst()) {
            matchRecordCount = theRecordChanges.getSecond();
        }
        else {
            matchRecordCount = numberOfNewRecords;
        }
        int varIndex = 0;
        for (; recordIndex < matchRecordCount; recordIndex++) {
            processRecordChanges(recordIndex, schemaRecord, varIndex, data.get(recordIndex), changes);
            varIndex++;
        }

        if (theRecordChanges != null) {
            // The reported index is the boundary relative to the first record of this type. For
            // example, with startIndex 1 and a boundary of 4 the index is 3, and the key is just
            // the record name followed by (3).
            changes.add(
                new ChangeImpl(
                    theRecordChanges.getFirst() ? Change.Type.RECORDS_ADDED : Change.Type.RECORDS_REMOVED,
                    schemaRecord.getName(),
                    theRecordChanges.getSecond() - startIndex,
                    "",
                    0));
        }
        return recordIndex;
    }

    /**
     * dataRecordIndex is absolute and is used only to look up field metadata. recordIndex counts
     * occurrences within the schema record and is what the reported changes carry. The field
     * position is threaded through each field in order.
     */
    private void processRecordChanges(int dataRecordIndex, Schema.Record record, int recordIndex, List<String> data,
        List<Change> changes) {
        int fieldIndex = 0;
        for (Schema.Field field : record.getFields()) {
            if (!field.isVariable()) {
                fieldIndex = processFixedFieldChanges(record, recordIndex, field, fieldIndex, data, changes);
            }
            else {
                fieldIndex = processVariableFieldChanges(
                    record,
                    recordIndex,
                    dataRecordIndex,
                    field,
                    fieldIndex,
                    data,
                    changes);
            }
        }
    }

    private int processFixedFieldChanges(
        Schema.Record record,
        int recordIndex,
        Schema.Field field,
        int startIndex,
        List<String> data,
        List<Change> changes) {
        int numberOfFields = data.size();
        int fieldIndex = startIndex;
        for (int i = 0; i < field.getMin(); i++) {
            if (fieldIndex < numberOfFields) {
                // An empty delta field means the value is unchanged. Any other text, including a
                // single marker byte, is reported as a change at occurrence i.
                if (!"".equals(data.get(fieldIndex))) {
                    changes.add(new ChangeImpl(Change.Type.FIELD_CHANGED, record.getName(), recordIndex,
                        field.getName(), i));
                }
            }
            else {
                // The record ran out of fields before this field's fixed count was met.
                throw new SchemaViolationException("Insufficient fields of type " + field.getName()
                    + " in delta for schema record " + record.getName());
            }
            fieldIndex++;
        }

        return fieldIndex;
    }

    private int processVariableFieldChanges(
        Schema.Record record,
        int recordIndex,
        int dataRecordIndex,
        Schema.Field field,
        int startIndex,
        List<String> data,
        List<Change> changes) {
        int numberOfFields = data.size();
        int fieldIndex = startIndex;
        // Requires at least getMin fields to remain. For example, at fieldIndex 2 with min 1 and 2
        // fields, 2 >= 3 is false, so it throws.
        if (numberOfFields >= fieldIndex + field.getMin()) {
            Pair<Boolean, Integer> fieldChanges = theFieldChanges.get(dataRecordIndex);

            int matchingFieldCount;
            // With metadata for this record, walking stops at the absolute boundary position.
            // Without it, walking runs to the end of the record, so a variable field takes all the
            // fields that remain.
            if (fieldChanges != null) {
                matchingFieldCount = fieldChanges.getSecond();
            }
            else {
                matchingFieldCount = numberOfFields;
            }
            int varIndex = 0;
            for (; fieldIndex < matchingFieldCount; fieldIndex++) {
                if (!"".equals(data.get(fieldIndex))) {
                    changes.add(new ChangeImpl(Change.Type.FIELD_CHANGED, record.getName(), recordIndex,
                        field.getName(), varIndex));
                }
                varIndex++;
            }

            if (fieldChanges != null) {
                // The index is the boundary relative to this field's first position. For example,
                // with startIndex 1 and a boundary of 3 it is 2.
                changes.add(
                    new ChangeImpl(
                        fieldChanges.getFirst() ? Change.Type.FIELDS_ADDED : Change.Type.FIELDS_REMOVED,
                        record.getName(),
                        recordIndex,
                        field.getName(),
                        fieldChanges.getSecond() - startIndex));
            }
        }
        else {
            throw new SchemaViolationException("Insufficient fields of type " + field.getName()
                + " in delta for schema record " + record.getName());
        }

        return fieldIndex;
    }

    @Override
    public String toString() {
        return RecordV2Utils.bytesToString(bytes(), offset(), length());
    }

    @Immutable
    private final static class ChangeImpl implements Change {

        private final Type theType;
        private final String theRecordName;
        private final int theRecordIndex;
        private final String theFieldName;
        private final int theFieldIndex;
        private final String theKey;

        /**
         * The key is built once. Record-level changes omit the field part, giving rec(3), while
         * field changes give rec(1).fld(0).
         */
        private ChangeImpl(Type type, String recordName, int recordIndex, String fieldName, int fieldIndex) {
            theType = type;
            theRecordName = recordName;
            theRecordIndex = recordIndex;
            theFieldName = fieldName;
            theFieldIndex = fieldIndex;

            StringBuilder sb = new StringBuilder();
            sb.append(recordName).append('(').append(recordIndex).append(')');
            if (type != Type.RECORDS_REMOVED && type != Type.RECORDS_ADDED) {
                sb.append('.').append(fieldName).append('(').append(fieldIndex).append(')');
            }
            theKey = sb.toString();
        }

        @Override
        public Type type() {
            return theType;
        }

        @Override
        public String recordName() {
            return theRecordName;
        }

        @Override
        public int recordIndex() {
            return theRecordIndex;
        }

        @Override
        public String fieldName() {
            return theFieldName;
        }

        @Override
        public int fieldIndex() {
            return theFieldIndex;
        }

        @Override
        public String key() {
            return theKey;
        }

        /**
         * Hashes only the type and the key, which matches equals. The key already encodes both
         * names and both indices.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + theType.hashCode();
            result = prime * result + theKey.hashCode();
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ChangeImpl other = (ChangeImpl)obj;

            return theType == other.theType && theKey.equals(other.theKey);
        }

        @Override
        public String toString() {
            return theType + " " + theKey;
        }
    }
}
