package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.List;

/**
 * This exception is thrown when an filter was considered invalid by the
 * server.
 *
 */
public final class InvalidFilterException extends ErrorReportsException {
    /**
     * Fixed serialVersionUID keeps serialized instances compatible. The reports are handled by the
     * superclass.
     */
    private static final long serialVersionUID = 2217213017964500721L;

    /**
     * Constructor.
     *
     * @param message The error message.
     * @param errorReports The error reports.
     */
    public InvalidFilterException(String message, List<ErrorReport> errorReports) {
        super(message, errorReports);
    }
}
