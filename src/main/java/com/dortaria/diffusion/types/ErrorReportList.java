package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.client.types.serialisation.AbstractWrapper;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Wrapper for a list of error reports.
 *
 */
@Immutable
public final class ErrorReportList extends AbstractWrapper<List<ErrorReport>> {

    /**
     * Represents successful processing, no errors.
     */
    public static final ErrorReportList SUCCESS = new ErrorReportList(Collections.emptyList());

    /**
     * Constructor
     */
    public ErrorReportList(List<ErrorReport> errors) {
        // An empty list means success; SUCCESS is the shared instance for that case.
        super(errors);
    }

    /**
     * @return the delegate list
     */
    public List<ErrorReport> getErrors() {
        return getWrapped();
    }

}
