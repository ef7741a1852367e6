/*
 * Encodes an error report list as a collection of error reports, delegating each element to the
 * injected ErrorReportSerialiser. Writing unwraps the list via getErrors; reading wraps the
 * decoded list back into an ErrorReportList.
 */
package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ErrorReportList}
 *
 */
@Immutable
@CommandSerialiser(spec = "error-report-list", valueType = ErrorReportList.class)
public final class ErrorReportListSerialiser
        extends AbstractSerialiser<ErrorReportList> {

    private final ErrorReportSerialiser errorReportSerialiser;

    /**
     * Constructor
     */
    public ErrorReportListSerialiser(ErrorReportSerialiser errorReportSerialiser) {
        this.errorReportSerialiser = errorReportSerialiser;
    }

    @Override
    public void write(OutputStream out, ErrorReportList value)
            throws IOException {
        final List<ErrorReport> errors = value.getErrors();
        writeCollection(out, errorReportSerialiser, errors);
    }

    @Override
    protected ErrorReportList readUnchecked(InputStream in)
            throws IOException {
        final List<ErrorReport> errors = readList(in, errorReportSerialiser);
        // A new wrapper is built on every read, even for an empty list, rather than returning the
        // shared SUCCESS constant.
        return new ErrorReportList(errors);
    }
}
