package com.dortaria.diffusion.reports;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

/**
 * Helper class for collecting data and writing it to a {@link ReportWriter}.
 *
 * @param <F> a {@link Enum} that provides the names of the report fields
 */
@NotThreadSafe
public final class RecordReport<F extends Enum<F>> implements Record<F> {

    private final String[] data;
    private final ReportWriter report;
    /**
     * Starts at -1 because the constructor's nextRecord call writes the header row, which brings
     * the count to 0 so that only data records are counted.
     */
    private int recordCount = -1;

    /**
     * Constructor.
     *
     * @param fields the report fields
     * @param report the {@link ReportWriter} which will write the first record
     * @throws IOException if there was an error writing the first record
     */
    public RecordReport(Class<F> fields, ReportWriter report) throws IOException {
        this.report = report;

        // The enum constant names become the header row, and each ordinal selects that field's
        // column.
        final F[] headers = fields.getEnumConstants();
        data = new String[headers.length];
        for (F h : headers) {
            set(h, h.name());
        }
        nextRecord();
    }

    @Override
    public void set(F field, String value) {
        // The ordinal indexes the array, so the enum order fixes the column order in every row.
        data[field.ordinal()] = value;
    }

    @Override
    public void set(F field, long value) {
        set(field, Long.toString(value));
    }

    @Override
    public void set(F field, boolean value) {
        set(field, Boolean.toString(value));
    }

    @Override
    public void set(F field, Object value) {
        set(field, Objects.toString(value));
    }

    /**
     * Writes the current record to the {@link ReportWriter} and clears the fields.
     *
     * @throws IOException if there was an error writing the record
     */
    public void nextRecord() throws IOException {
        report.writeRecord(data);
        // Clearing the array means that fields not set for the next record are written as null
        // rather than carried over from the last one.
        Arrays.fill(data, null);
        recordCount++;
    }

    /**
     * @return the number of records that have been saved to the report
     */
    public int getRecordCount() {
        return recordCount;
    }
}
