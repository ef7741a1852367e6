package com.dortaria.diffusion.datatype.recordv2.model;

import com.dortaria.diffusion.datatype.recordv2.RecordV2;
import com.dortaria.diffusion.datatype.recordv2.schema.SchemaViolationException;

/**
 * RecordModel for reading values from the {@link RecordV2}
 *
 */
public interface RecordModel {

    /**
     * Get value
     *
     * @param recordName
     * @param recordIndex
     * @param fieldName
     * @param fieldIndex
     * @return string (null if not set)
     * @throws SchemaViolationException if record/field not found
     * @throws IndexOutOfBoundsException if record/field index is out of bounds
     */
    String get(String recordName, int recordIndex, String fieldName, int fieldIndex) throws SchemaViolationException, IndexOutOfBoundsException;

    /**
     * Get value
     *
     * @param path e.g. <code>"records.1.orders.2.fields.1.price"</code> get 2nd price of 2nd order of 1st record
     * @return string (null if not set)
     * @throws SchemaViolationException if record/field not found
     * @throws IndexOutOfBoundsException if record/field index is out of bounds
     */
    String get(String path) throws SchemaViolationException, IndexOutOfBoundsException, IllegalArgumentException, NumberFormatException;

    /**
     * Returns number of records for a given record name
     *
     * @param recordName
     *            names of top level record of interest
     * @return number of this record in the model (0 if variable record is
     *         empty or does not exist)
     * @throws SchemaViolationException
     *             if a record with the name specified does not exist
     */
    int recordCount(String recordName) throws SchemaViolationException;

    /**
     * Returns the number of fields for a given record name, field name and
     * record number
     *
     * @param recordName
     *            name of top level record of interest
     * @param recordIndex
     *            the number (index) of recordName that we are interested in
     * @param fieldName
     *            name of field of interest
     * @return number of this field in the model (0 if variable field is
     *         empty or does not exist)
     * @throws SchemaViolationException
     *             if either record or field with specified name don't exist
     * @throws IndexOutOfBoundsException
     *             if record index is out of bounds
     */
    int fieldCount(String recordName, int recordIndex, String fieldName) throws SchemaViolationException, IndexOutOfBoundsException;

    /**
     * Get value
     *
     * @return {@link RecordV2}
     */
    RecordV2 asValue();

}
