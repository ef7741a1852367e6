/*
 * Holds a list of records, each a list of field value strings, built by the schema and then
 * changed in place, so that asValue and the getters of the base class always read the current
 * state. set replaces one value. The add, addRecord, remove and clear methods grow or shrink only
 * the tail of the list, meaning the last schema record's occurrences or a record's last-field
 * occurrences. Each such change is checked against the schema's min and max counts, where a max of
 * -1 skips the upper check. Every value stored is first passed through the field's normalize. Each
 * mutator returns this, so calls can be chained.
 */
package com.dortaria.diffusion.datatype.recordv2.impl.model;

import com.dortaria.diffusion.datatype.recordv2.impl.schema.FieldImpl;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.RecordImpl;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.SchemaImpl;
import com.dortaria.diffusion.datatype.recordv2.model.MutableRecordModel;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable record model implementation.
 *
 */
public class MutableRecordModelImpl extends AbstractRecordModel implements MutableRecordModel {

    private final List<List<String>> theModel;

    /**
     * Constructor.
     *
     * @param schema model schema
     */
    public MutableRecordModelImpl(SchemaImpl schema) {
        super(schema);
        // The initial content comes from the schema; every later mutation edits this one list, and
        // model() hands it out directly to the base class lookups.
        theModel = schema.createModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<List<String>> model() {
        return theModel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MutableRecordModel set(String recordName, int recordIndex, String fieldName, int fieldIndex, String value)
            throws SchemaViolationException {
        RecordImpl schemaRecord = schema().getRecord(recordName);
        List<String> record = getRecord(schemaRecord, recordIndex);

        FieldImpl schemaField = schemaRecord.getField(fieldName);

        // normalize runs before the write and can throw SchemaViolationException, leaving the
        // stored value unchanged; resolveFieldIndex throws IndexOutOfBoundsException when the
        // absolute position lies past the end of the record.
        record.set(resolveFieldIndex(schemaField, record, fieldIndex), schemaField.normalize(value));

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MutableRecordModel set(String key, String value)
            throws SchemaViolationException, IllegalArgumentException, NumberFormatException {
        Key parsedKey = parseKey(key);
        return set(
                parsedKey.getRecordName(),
                parsedKey.getRecordIndex(),
                parsedKey.getFieldName(),
                parsedKey.getFieldIndex(),
                value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MutableRecordModel add(String recordName, int recordIndex, String... values) throws SchemaViolationException {
        // With no values nothing is looked up, so an unknown record name or a non-variable last
        // field raises no exception here.
        if (values.length != 0) {
            RecordImpl schemaRecord = schema().getRecord(recordName);
            List<String> record = getRecord(schemaRecord, recordIndex);

            addValuesToRecord(schemaRecord, record, values);
        }

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MutableRecordModel add(String... values) throws SchemaViolationException {
        if (values.length != 0) {
            RecordImpl schemaRecord = schema().lastRecord();

            // The last record's occurrences run from its schema index to the end of the model, so
            // a size at or below that index means none exist; for example, index 2 and size 2
            // gives zero occurrences.
            if (theModel.size() <= schemaRecord.getIndex()) {
                throw new SchemaViolationException(
                        "Variable record '" + schemaRecord.getName() + "' has no occurrences to add a field to");
            }

            // Because the variable occurrences sit at the tail, the final entry of the model is
            // the last occurrence of the last record.
            addValuesToRecord(schemaRecord, theModel.get(theModel.size() - 1), values);
        }

        return this;
    }

    private static void addValuesToRecord(RecordImpl schemaRecord, List<String> record, String... values)
            throws SchemaViolationException {
        FieldImpl schemaField = schemaRecord.lastField();
        if (!schemaField.isVariable()) {
            throw new SchemaViolationException(
                    "Final field of record '" + schemaRecord.getName() + "' is not variable");
        }

        // For example, a last field at index 3 with max 5 in a record of size 6 has 3 occurrences,
        // so adding 3 values gives 6 > 5 and is rejected.
        int max = schemaField.getMax();
        if (max != -1) {
            int current = record.size() - schemaField.getIndex();
            if (current + values.length > max) {
                throw new SchemaViolationException(
                        "Adding values would exceed maximum number of field occurrences");
            }
        }

        // Every value is normalized into a separate list before any is appended, so one invalid
        // value leaves the record unchanged.
        List<String> valueList = new ArrayList<>(values.length);
        for (String value : values) {
            valueList.add(schemaField.normalize(value));
        }

        record.addAll(valueList);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MutableRecordModel addRecord() throws SchemaViolationException {
        RecordImpl schemaRecord = schema().lastRecord();
        if (!schemaRecord.isVariable()) {
            throw new SchemaViolationException("Record '" + schemaRecord.getName() + "' is not variable");
        }

        int max = schemaRecord.getMax();
        // Occurrence count is size minus the record's index; for example, index 1, max 4 and size
        // 5 gives 4 occurrences, which already meets the max.
        if (max != -1 && theModel.size() - schemaRecord.getIndex() >= max) {
            throw new SchemaViolationException(
                    "Record '" + schemaRecord.getName() + "' already has maximum number of occurrences");
        }

        // Appending at the end is correct because the last record's occurrences occupy the tail of
        // the model.
        theModel.add(schemaRecord.createModel());

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MutableRecordModel removeRecord(int index) throws SchemaViolationException, IndexOutOfBoundsException {
        RecordImpl schemaRecord = schema().lastRecord();
        if (!schemaRecord.isVariable()) {
            throw new SchemaViolationException("Record '" + schemaRecord.getName() + "' is not variable");
        }

        // The index is resolved first, so an index past the end fails with
        // IndexOutOfBoundsException before the minimum count is checked.
        int actualIndex = resolveRecordIndex(schemaRecord, theModel, index);
        // This is the occurrence count after removal; for example, index 1, min 2 and size 3 gives
        // 3 - 1 - 1 = 1 < 2, so the removal is refused.
        if (theModel.size() - schemaRecord.getIndex() - 1 < schemaRecord.getMin()) {
            throw new SchemaViolationException(
                    "Removing an occurrence of record '" + schemaRecord.getName()
                            + "' would violate the minimum number of occurrences");
        }

        theModel.remove(actualIndex);

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MutableRecordModel removeField(String recordName, int recordIndex, int fieldIndex)
            throws SchemaViolationException, IndexOutOfBoundsException {
        RecordImpl schemaRecord = schema().getRecord(recordName);
        List<String> record = getRecord(schemaRecord, recordIndex);

        // fieldIndex is taken relative to the record's last field, because only that field's
        // occurrences can be removed.
        FieldImpl schemaField = schemaRecord.lastField();
        if (!schemaField.isVariable()) {
            throw new SchemaViolationException("Field '" + schemaField.getName() + "' is not a variable field");
        }

        int actualFieldIndex = resolveFieldIndex(schemaField, record, fieldIndex);
        // With the last field at index 2, min 1 and record size 3, one occurrence remains after
        // removal and 3 - 2 - 1 = 0 < 1, so it is refused.
        if (record.size() - schemaField.getIndex() - 1 < schemaField.getMin()) {
            throw new SchemaViolationException("Field '" + schemaField.getName()
                    + "' occurrence cannot be removed as it already has minimum number of occurrences");
        }

        record.remove(actualFieldIndex);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MutableRecordModel clearVariableRecords() {
        RecordImpl schemaRecord = schema().lastRecord();

        // Keeps exactly the mandatory occurrences of the last record, removing from the end;
        // surviving occurrences keep their current values, and a model already at or below this
        // size is left as it is.
        int desiredSize = schemaRecord.getIndex() + schemaRecord.getMin();
        while (theModel.size() > desiredSize) {
            theModel.remove(theModel.size() - 1);
        }

        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MutableRecordModel clearVariableFields(String recordName, int recordIndex)
            throws SchemaViolationException, IndexOutOfBoundsException {
        RecordImpl schemaRecord = schema().getRecord(recordName);
        List<String> record = getRecord(schemaRecord, recordIndex);

        FieldImpl schemaField = schemaRecord.lastField();
        // Trims the record back to its last field's minimum occurrences, removing from the end,
        // without checking that the field is variable and without resetting the values that
        // remain.
        int desiredSize = schemaField.getIndex() + schemaField.getMin();
        while (record.size() > desiredSize) {
            record.remove(record.size() - 1);
        }

        return this;
    }
}
