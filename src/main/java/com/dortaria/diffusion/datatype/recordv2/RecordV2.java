package com.dortaria.diffusion.datatype.recordv2;

import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.recordv2.model.RecordModel;
import com.dortaria.diffusion.datatype.recordv2.schema.Schema;

import java.util.List;

/**
 * The Diffusion RecordV2 data type.
 * <P>
 * This interface represents the data type for records with a flat structure.
 */
public interface RecordV2 extends Bytes {

    /**
     * Generates a delta that would progress from one RecordV2 value to
     * another.
     *
     * @param oldValue The old value to compare against the current value
     * @return A delta with the differences between the two RecordV2 values
     */
    RecordV2Delta diff(RecordV2 oldValue);

    /**
     * Returns the RecordV2 value as a model, using the supplied {@link Schema} to interpret the value. This model can
     * then be used to branch on names and types of fields. No validation is performed. It is recommended that you
     * use {@link #asValidatedModel(Schema)} to validate against the schema at the same time.
     *
     * @param schema the {@link Schema} with which to interpret the value.
     * @return a {@link RecordModel} object representing the value
     */
    RecordModel asModel(Schema schema);

    /**
     * Returns the RecordV2 value as a model, using the supplied {@link Schema} to interpret the value. This model can
     * then be used to branch on names and types of fields. This method validates the values against the supplied
     * {@link Schema}, throwing an error if validation fails.
     *
     * @param schema the {@link Schema} with which to interpret the value.
     * @return a {@link RecordModel} object representing the value
     * @throws InvalidDataException if the value could not be read using the {@link Schema}
     */
    RecordModel asValidatedModel(Schema schema) throws InvalidDataException;

    /**
     * Returns the RecordV2 value as a list of record values; each sublist containing the fields that make up that
     * record.
     *
     * @return a list of records, each being a list of strings
     */
    List<List<String>> asRecords();

    /**
     * Returns the first record of the RecordV2 value as a list of fields.
     *
     * @return a list of fields (strings)
     */
    List<String> asFields();
}
