package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.List;

/**
 * Exception thrown when a script execution failed on the server.
 *
 */
public final class ScriptException extends ErrorReportsException {
    /**
     * Fixed serialVersionUID keeps serialized instances compatible. The script's error reports go
     * to the superclass.
     */
    private static final long serialVersionUID = -2963114912181779006L;

    /**
     * Constructor.
     *
     * @param message The exception message.
     * @param errorReports The script error reports.
     */
    public ScriptException(String message, List<ErrorReport> errorReports) {
        super(message, errorReports);
    }
}
