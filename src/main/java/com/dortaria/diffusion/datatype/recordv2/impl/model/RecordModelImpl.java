/*
 * Wraps a caller-supplied list of records, each a list of field value strings, and stores the
 * reference as given. It can optionally check the list against the schema at construction. The
 * check first bounds the total record count using the last schema record's index, min and max,
 * then walks every schema record's occurrences. For each occurrence it bounds the field count
 * using the last field in the same way, then runs each value through its field's normalize. Any
 * failure is reported as InvalidDataException.
 */
package com.dortaria.diffusion.datatype.recordv2.impl.model;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.FieldImpl;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.RecordImpl;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.SchemaImpl;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Immutable record model implementation.
 *
 *
 */
@Immutable
public final class RecordModelImpl extends AbstractRecordModel {

    private final List<List<String>> theModel;

    /**
    * Constructor.
    *
    * @param schema model schema
    * @param model list of records
    * @param validate true to validate against schema
    */
    public RecordModelImpl(SchemaImpl schema, List<List<String>> model, boolean validate) {
        super(schema);
        if (validate) {
            // When validate is false no check is made at all, and later lookups can fail with
            // IndexOutOfBoundsException on malformed data.
            validateModel(schema, model);
        }
        theModel = model;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<List<String>> model() {
        return theModel;
    }

    private static void validateModel(SchemaImpl schema, List<List<String>> model) throws InvalidDataException {
        int modelSize = model.size();
        RecordImpl lastRecord = schema.lastRecord();

        int lastMax = lastRecord.getMax();
        int lastIndex = lastRecord.getIndex();
        // For example, a last record at index 2 with min 1 and max 3 accepts model sizes from 3 to
        // 5 only.
        if (lastMax != -1 && modelSize > lastIndex + lastMax) {
            throw new InvalidDataException("Too many occurrences of record '" + lastRecord.getName() + "'");
        }
        if (modelSize < lastIndex + lastRecord.getMin()) {
            throw new InvalidDataException("Too few record occurrences");
        }

        for (RecordImpl schemaRecord : schema.records()) {
            int startIndex = schemaRecord.getIndex();

            // Validate fixed record occurrences
            int min = schemaRecord.getMin();
            for (int i = startIndex; i < startIndex + min; i++) {
                // i - startIndex is the occurrence number within this record, used only in error
                // messages; for example, startIndex 2 and i 3 gives occurrence 1.
                validateRecord(schemaRecord, i - startIndex, model.get(i));
            }

            // Validate variable record occurrences
            if (schemaRecord.isVariable()) {
                // Occurrences beyond the minimum run from startIndex + min to the end of the
                // model, matching how recordCount counts them.
                for (int i = startIndex + min; i < modelSize; i++) {
                    int index = i - startIndex;
                    validateRecord(schemaRecord, index, model.get(i));
                }
            }
        }
    }

    private static void validateRecord(RecordImpl schemaRecord, int recordIndex, List<String> record)
            throws InvalidDataException {
        int recordSize = record.size();

        FieldImpl lastField = schemaRecord.lastField();
        int lastMax = lastField.getMax();
        int lastIndex = lastField.getIndex();
        // This is the same bound as for records, applied to field positions within one record; for
        // example, a last field at index 1 with min 0 and max 2 allows record sizes 1 to 3.
        if (lastMax != -1 && recordSize > lastIndex + lastMax) {
            throw new InvalidDataException(
                    "Too many occurrences of field '" + schemaRecord.getName() + "(" + recordIndex + ")."
                            + lastField.getName() + "'");
        }
        if (recordSize < lastIndex + lastField.getMin()) {
            throw new InvalidDataException(
                    "Too few field occurrences in record '" + schemaRecord.getName() + "(" + recordIndex + ")'");
        }

        for (FieldImpl schemaField : schemaRecord.fields()) {
            int startIndex = schemaField.getIndex();

            // Validate fixed field occurrences
            int min = schemaField.getMin();
            for (int i = startIndex; i < startIndex + min; i++) {
                validateField(schemaRecord, recordIndex, schemaField, i - startIndex, record.get(i));
            }

            // Validate variable field occurrences
            if (schemaField.isVariable()) {
                for (int i = startIndex + min; i < recordSize; i++) {
                    int index = i - startIndex;
                    validateField(schemaRecord, recordIndex, schemaField, index, record.get(i));
                }
            }
        }
    }

    private static void validateField(
            RecordImpl schemaRecord, int recordIndex, FieldImpl schemaField, int index, String value)
            throws InvalidDataException {
        try {
            // The normalized result is discarded; only whether normalize throws matters, so the
            // stored values stay exactly as supplied.
            schemaField.normalize(value);
        }
        catch (SchemaViolationException ex) {
            // The SchemaViolationException is not attached as the cause; the message gives the
            // position in the form r(1).f(0).
            throw new InvalidDataException(
                    "Invalid value for field '" +
                            schemaRecord.getName() + "(" + recordIndex + ")." +
                            schemaField.getName() + "(" + index + ")'");
        }
    }
}
