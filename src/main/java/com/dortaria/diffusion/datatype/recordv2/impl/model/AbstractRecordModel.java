package com.dortaria.diffusion.datatype.recordv2.impl.model;

import com.dortaria.diffusion.datatype.recordv2.RecordV2;
import com.dortaria.diffusion.datatype.recordv2.impl.RecordV2Impl;
import com.dortaria.diffusion.datatype.recordv2.impl.RecordV2Utils;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.FieldImpl;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.RecordImpl;
import com.dortaria.diffusion.datatype.recordv2.impl.schema.SchemaImpl;
import com.dortaria.diffusion.datatype.recordv2.model.RecordModel;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.List;

/**
 * Abstract record model.
 *
 */
public abstract class AbstractRecordModel implements RecordModel {

    private final SchemaImpl theSchema;

    /**
     * Constructor.
     *
     * @param schema schema
     */
    public AbstractRecordModel(SchemaImpl schema) {
        theSchema = schema;
    }

    /**
     * Get schema.
     *
     * @return schema
     */
    protected final SchemaImpl schema() {
        return theSchema;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final RecordV2 asValue() {
        return new RecordV2Impl(RecordV2Utils.recordsToBytes(model()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String get(String recordName, int recordIndex, String fieldName, int fieldIndex)
            throws SchemaViolationException, IndexOutOfBoundsException {
        RecordImpl schemaRecord = schema().getRecord(recordName);
        List<String> record = getRecord(schemaRecord, recordIndex);

        FieldImpl schemaField = schemaRecord.getField(fieldName);

        return record.get(resolveFieldIndex(schemaField, record, fieldIndex));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String get(String key) throws SchemaViolationException, IndexOutOfBoundsException,
            IllegalArgumentException, NumberFormatException {
        Key parsedKey = parseKey(key);
        return get(parsedKey.getRecordName(),
                parsedKey.getRecordIndex(),
                parsedKey.getFieldName(),
                parsedKey.getFieldIndex());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int recordCount(String recordName) throws SchemaViolationException {
        RecordImpl schemaRecord = schema().getRecord(recordName);

        if (schemaRecord.isVariable()) {
            // For a variable record, its occurrences run from the record's schema index to the end
            // of the model, so the count is everything past that index; with index 2 and a model
            // of 5 lists, the count is 3.
            return model().size() - schemaRecord.getIndex();
        }
        else {
            // A fixed record always has exactly its minimum number of occurrences, so the model is
            // not consulted.
            return schemaRecord.getMin();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int fieldCount(String recordName, int recordIndex, String fieldName)
            throws SchemaViolationException, IndexOutOfBoundsException {
        RecordImpl schemaRecord = schema().getRecord(recordName);
        FieldImpl schemaField = schemaRecord.getField(fieldName);

        if (schemaField.isVariable()) {
            List<String> record = getRecord(schemaRecord, recordIndex);
            // Only the last field can be variable, so its occurrences are every value from the
            // field's index to the end of the record; with index 1 and 4 values, the count is 3.
            return record.size() - schemaField.getIndex();
        }
        else {
            // A fixed field has exactly its minimum number of occurrences, so the record is not
            // looked up and recordIndex is not checked here.
            return schemaField.getMin();
        }
    }

    /**
     * Get a record represented by a {@link RecordImpl} at a given index.
     *
     * @param schemaRecord schema record
     * @param index index into record
     * @return record
     */
    protected final List<String> getRecord(RecordImpl schemaRecord, int index) {
        List<List<String>> model = model();
        return model.get(resolveRecordIndex(schemaRecord, model, index));
    }

    /**
     * Parse a key of the form {@code record(index).field(index)}. If no record part is given, the first record
     * with index 0 is used.
     *
     * @param key key to parse
     * @return parsed key
     * @throws IllegalArgumentException if the key is invalid
     */
    protected final Key parseKey(String key) throws IllegalArgumentException {
        // The limit of 2 splits on the first dot only, so "a(1).b" gives record "a(1)" and field
        // "b", and any later dot stays in the field part.
        String[] parts = key.split("\\.", 2);

        String recordName;
        int recordIndex;

        String fieldKey;
        // A key with no dot names a field in occurrence 0 of the first record.
        if (parts.length == 1) {
            fieldKey = parts[0];
            RecordImpl record = theSchema.firstRecord();
            recordName = record.getName();
            recordIndex = 0;
        }
        else {
            // Only the record part is trimmed; the field part keeps any surrounding spaces.
            Pair<String, Integer> keyParts = parseKeyPart(parts[0].trim());
            recordName = keyParts.getFirst();
            recordIndex = keyParts.getSecond();
            fieldKey = parts[1];
        }

        Pair<String, Integer> keyParts = parseKeyPart(fieldKey);
        return new Key(recordName, recordIndex, keyParts.getFirst(), keyParts.getSecond());
    }

    /**
     * Parse part of key string.
     * <p>
     * Key part is a record or field name, optionally followed by brackets with an index inside.
     *
     * @param keyPart string to parse
     * @return parsed key part
     * @throws IllegalArgumentException if the input is invalid
     * @throws NumberFormatException if the index between brackets is not a number
     */
    private static Pair<String, Integer> parseKeyPart(String keyPart)
            throws IllegalArgumentException, NumberFormatException {
        if (keyPart.length() == 0) {
            throw new IllegalArgumentException("No name specified");
        }

        int openIndex = keyPart.indexOf('(');
        if (openIndex == -1) {
            // A name with no brackets means occurrence 0.
            return Pair.of(keyPart, 0);
        }
        if (openIndex == 0) {
            throw new IllegalArgumentException("No name specified");
        }

        int closeIndex = keyPart.indexOf(')');
        // indexOf finds the first ')', so a ')' placed before the '(' is rejected the same way as
        // a missing one.
        if (closeIndex == -1 || closeIndex < openIndex) {
            throw new IllegalArgumentException("'(' found without closing ')'");
        }
        // Anything after ')' is rejected, so "f(1)x" fails, and "f(1)(2)" fails because its first
        // ')' is not the last character.
        if (closeIndex < keyPart.length() - 1) {
            throw new IllegalArgumentException("Characters found after closing ')'");
        }

        return Pair.of(
                keyPart.substring(0, openIndex),
                Integer.parseInt(keyPart.substring(openIndex + 1, closeIndex)));
    }

    /**
     * Returns the list of records in schema order; each record is a list of field values.
     * Subclasses return their own list, so the mutators edit it in place.
     */
    protected abstract List<List<String>> model();

    /**
     * Convert record index to an absolute index.
     *
     * @param record schema record
     * @param records list of all records
     * @param index record index
     * @return absolute index into {@code records} for {@code record}
     * @throws IndexOutOfBoundsException if {@code index} is not within the number of occurrences
     */
    static int resolveRecordIndex(RecordImpl record, List<List<String>> records, int index) {
        // Only the upper bound is checked against the list; a negative result is left for List.get
        // to reject.
        int actualIndex = record.getAbsoluteIndex(index);
        if (actualIndex > records.size() - 1) {
            throw new IndexOutOfBoundsException(
                    "Index '" + index + "' does not have a matching entry for variable occurrence record '" +
                            record.getName());
        }
        return actualIndex;
    }

    /**
     * Convert field index to an absolute index.
     *
     * @param field schema field
     * @param fields list of all fields within a record
     * @param index field index
     * @return absolute index into {@code fields} for {@code field}
     * @throws IndexOutOfBoundsException if {@code index} is not within the number of occurrences
     */
    static int resolveFieldIndex(FieldImpl field, List<String> fields, int index) {
        // As for records, only the upper bound is checked; with 3 values, any absolute index of 3
        // or more throws.
        int actualIndex = field.getAbsoluteIndex(index);
        if (actualIndex > fields.size() - 1) {
            throw new IndexOutOfBoundsException(
                    "Index '" + index + "' does not have a matching entry for variable occurrence field '" +
                            field.getName());
        }
        return actualIndex;
    }

    /**
     * Holds the four parts of a parsed key; indexes stay relative to the named record or field
     * until they are resolved.
     */
    static final class Key {
        private final String recordName;
        private final int recordIndex;
        private final String fieldName;
        private final int fieldIndex;

        private Key(String recordName, int recordIndex, String fieldName, int fieldIndex) {
            this.recordName = recordName;
            this.recordIndex = recordIndex;
            this.fieldName = fieldName;
            this.fieldIndex = fieldIndex;
        }

        String getRecordName() {
            return recordName;
        }

        int getRecordIndex() {
            return recordIndex;
        }

        String getFieldName() {
            return fieldName;
        }

        int getFieldIndex() {
            return fieldIndex;
        }
    }
}
