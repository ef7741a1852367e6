package com.dortaria.diffusion.datatype.recordv2.model;

import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;

/**
 * Write access to the record model, ensures the model can only take a valid
 * state with respect to the schema at all times.
 *
 * Can be broken down into two groups
 *
 * Set - Set values within the model
 *       e.g. Set a value in an existing record
 *
 * Create - Add, Clear and Remove records and fields within the schema
 *          e.g. Add a field to a variable record
 *
 * Note - Clear variable records/fields will always result in 0 occurrences.
 *
 * All methods return the record model and thus method calls can be chained.
 *
 */
public interface MutableRecordModel extends RecordModel {

    /**
     * Set value
     *
     * @param recordName
     * @param recordIndex
     * @param fieldName
     * @param fieldIndex
     * @param value
     * @return {@link MutableRecordModel}
     * @throws SchemaViolationException if record/field not found or if value is invalid type for schema
     * @throws IndexOutOfBoundsException if record/field index is out of bounds
     */
    MutableRecordModel set(String recordName, int recordIndex, String fieldName, int fieldIndex, String value) throws SchemaViolationException, IndexOutOfBoundsException;

    /**
     * Set value
     *
     * @param path e.g. <code>"records.1.orders.2.fields.1.price"</code> set 2nd price of 2nd order of 1st record
     * @param value
     * @return {@link MutableRecordModel}
     * @throws SchemaViolationException if record/field not found or if value is invalid type for schema
     * @throws IndexOutOfBoundsException if record/field index is out of bounds
     */
    MutableRecordModel set(String path, String value) throws SchemaViolationException, IndexOutOfBoundsException, IllegalArgumentException, NumberFormatException;

    /**
     * Add records
     *
     * @param recordName
     * @param recordIndex
     * @param values
     * @return {@link MutableRecordModel}
     * @throws SchemaViolationException if record not found, not variable or if value is invalid type for schema
     * @throws IndexOutOfBoundsException
     */
    MutableRecordModel add(String recordName, int recordIndex, String... values) throws SchemaViolationException, IndexOutOfBoundsException;

    /**
     * Add fields to top level
     *
     * @param values
     * @return {@link MutableRecordModel}
     * @throws SchemaViolationException if value is invalid type for schema
     */
    MutableRecordModel add(String... values) throws SchemaViolationException;

    /**
     * Add record
     *
     * @return {@link MutableRecordModel}
     * @throws SchemaViolationException if no variable records in schema
     */
    MutableRecordModel addRecord() throws SchemaViolationException;

    /**
     * Clear record
     *
     * @param index
     * @return {@link MutableRecordModel}
     * @throws SchemaViolationException if no variable records in schema
     * @throws IndexOutOfBoundsException
     */
    MutableRecordModel removeRecord(int index) throws SchemaViolationException, IndexOutOfBoundsException;

    /**
     * Clear field
     *
     * @param recordName
     * @param recordIndex
     * @param index
     * @return {@link MutableRecordModel}
     * @throws SchemaViolationException if field not found or not variable
     * @throws IndexOutOfBoundsException
     */
    MutableRecordModel removeField(String recordName, int recordIndex, int index) throws SchemaViolationException, IndexOutOfBoundsException;

    /**
     * Clear variable records
     *
     * @return {@link MutableRecordModel}
     */
    MutableRecordModel clearVariableRecords();

    /**
     * Clear variable fields in record
     *
     * @param recordName
     * @param recordIndex
     * @return {@link MutableRecordModel}
     * @throws SchemaViolationException
     * @throws IndexOutOfBoundsException
     */
    MutableRecordModel clearVariableFields(String recordName, int recordIndex) throws SchemaViolationException, IndexOutOfBoundsException;

}
