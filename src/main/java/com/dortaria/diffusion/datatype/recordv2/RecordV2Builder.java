package com.dortaria.diffusion.datatype.recordv2;

import java.util.Collection;

/**
 * Builder for RecordV2 values.
 */
public interface RecordV2Builder {

    /**
     * Add fields to the RecordV2 being built.
     * If no records have yet been added, a first record will be added.
     *
     * @param values The fields to add
     * @return this {@link RecordV2Builder}
     */
    RecordV2Builder addFields(Collection<String> values);

    /**
     * Add a set of fields to the RecordV2 being built.
     * If no records have yet been added, a first record will be added.
     *
     * @param values The fields to add
     * @return this {@link RecordV2Builder}
     */
    RecordV2Builder addFields(String... values);

    /**
     * Add a record of fields to the RecordV2 being built.
     *
     * @param fields The fields in the newly added record
     * @return this {@link RecordV2Builder}
     */
    RecordV2Builder addRecord(Collection<String> fields);

    /**
     * Add a record of fields to the RecordV2 being built.
     *
     * @param fields The fields in the newly added record
     * @return this {@link RecordV2Builder}
     */
    RecordV2Builder addRecord(String... fields);

    /**
     * Clear all values that may already be added to this {@link RecordV2Builder}.
     *
     * @return this {@link RecordV2Builder}
     */
    RecordV2Builder clear();

    /**
     * Build a {@link RecordV2} value from the added records.
     *
     * @return an instance of {@link RecordV2} with the added values
     */
    RecordV2 build();
}
