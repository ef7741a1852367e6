package com.dortaria.diffusion.reports;

import java.io.IOException;

/**
 * Interface for writing data reports.
 */
public interface ReportWriter {

    /**
     * Adds a record to the report.
     *
     * @param record the values for the new record
     * @throws IOException if there was an error writing the record
     */
    void writeRecord(String... record) throws IOException;
}
