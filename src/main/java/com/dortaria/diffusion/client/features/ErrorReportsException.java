package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.List;

/**
 * Base class for exceptions that carry a list of {@link ErrorReport}s.
 *
 */
public abstract class ErrorReportsException extends SessionException {
    /**
     * Fixed serialVersionUID keeps serialized instances compatible while fields stay unchanged.
     */
    private static final long serialVersionUID = -2636978728814102280L;

    private final List<ErrorReport> errorReports;

    /**
     * Constructor.
     *
     * @param message The error message.
     * @param errorReports The error reports.
     */
    protected ErrorReportsException(String message, List<ErrorReport> errorReports) {
        super(message);
        // The list is stored as given, not copied, and a null is kept as null. Later changes to
        // the caller's list show through getErrorReports.
        this.errorReports = errorReports;
    }

    /**
     * @return the error reports
     */
    public List<ErrorReport> getErrorReports() {
        return errorReports;
    }
}
