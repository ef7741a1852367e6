/*
 * Collects records as a list of field lists and encodes them into a RecordV2 only when build is
 * called. addFields appends to the last record, or creates the first one if there is none.
 * addRecord always starts a new record. Building does not reset the collected records, so later
 * adds also show up in later builds unless clear is called.
 */
package com.dortaria.diffusion.datatype.recordv2.impl;

import com.dortaria.diffusion.datatype.recordv2.RecordV2;
import com.dortaria.diffusion.datatype.recordv2.RecordV2Builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Implementation of the RecordV2Builder
 */
public final class RecordV2BuilderImpl implements RecordV2Builder {

    private final List<List<String>> theRecords = new ArrayList<>();

    @Override
    public RecordV2Builder addFields(Collection<String> values) {
        // An empty collection changes nothing, so it never creates a first record on an empty
        // builder.
        if (!values.isEmpty()) {
            List<String> currentRecord;
            if (theRecords.isEmpty()) {
                currentRecord = new ArrayList<>();
                theRecords.add(currentRecord);
            }
            else {
                currentRecord = theRecords.get(theRecords.size() - 1);
            }
            currentRecord.addAll(values);
        }
        return this;
    }

    @Override
    public RecordV2Builder addFields(String... values) {
        return addFields(Arrays.asList(values));
    }

    @Override
    public RecordV2Builder addRecord(Collection<String> fields) {
        // Copying into a builder-owned ArrayList lets a later addFields append to this record
        // without touching the caller's collection.
        theRecords.add(new ArrayList<>(fields));
        return this;
    }

    @Override
    public RecordV2Builder addRecord(String... fields) {
        // Arrays.asList is fixed-size, so without this ArrayList wrapper a later addFields on this
        // record would fail in addAll with UnsupportedOperationException.
        theRecords.add(new ArrayList<>(Arrays.asList(fields)));
        return this;
    }

    @Override
    public RecordV2Builder clear() {
        theRecords.clear();
        return this;
    }

    @Override
    public RecordV2 build() {
        return new RecordV2Impl(RecordV2Utils.recordsToBytes(theRecords));
    }
}
