package com.dortaria.diffusion.datatype.recordv2;

import com.dortaria.diffusion.datatype.recordv2.schema.Schema;

import java.util.List;

/**
 * Used to represent changes between RecordV2 values
 * for transmission between server and client or vice versa.
 */
public interface RecordV2Delta {

    /**
     * Encapsulates a change to a specific field or multiple records.
     */
    interface Change {

        /**
         * @return the type of change represented.
         */
        Type type();

        /**
         * @return the name of the record this change affects
         */
        String recordName();

        /**
         * @return the position index of the specific record this change refers to
         */
        int recordIndex();

        /**
         * @return the name of the field this change affects.
         * Will be empty if the type represents an added or removed set of records.
         */
        String fieldName();

        /**
         * @return the position index of the specific field this change refers to.
         * Will be 0 if the type represents an added or removed set of records.
         */
        int fieldIndex();

        /**
         * Returns a human-readable key representing the path to the field.
         * E.g. {@code ROOT_RECORD(0).ROOT_FIELD(0)} If the type represents an added or removed set of records, it will
         * have the form {@code ROOT_RECORD(0)}
         *
         * @return a human-readable key representing the path to the field.
         *
         */
        String key();

        /**
         * The type of change represented.
         */
        enum Type {
            /**
             * Set a field to a new value.
             */
            FIELD_CHANGED,

            /**
             * Extend a field by adding items to the end.
             */
            FIELDS_ADDED,

            /**
             * Shrink a field by removing items from the end.
             */
            FIELDS_REMOVED,

            /**
             * Extend a repeating set of records by adding new records at the end.
             */
            RECORDS_ADDED,

            /**
             * Shrink a repeating set of records by removing records from the end.
             */
            RECORDS_REMOVED
        }
    }

    /**
     * Generates a sequence of changes that describe the differences between a delta and a specific
     * {@link Schema}.
     *
     * @param schema the {@link Schema} to interpret changes against.
     * @return a sequence of changes that describe the differences between a delta and a schema.
     */
    List<Change> changes(Schema schema);
}
