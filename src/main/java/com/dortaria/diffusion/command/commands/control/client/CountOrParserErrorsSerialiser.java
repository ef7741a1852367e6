/*
 * Encodes a CountOrParserErrors as a 32-bit count followed by the list of error reports, always
 * writing both fields, and decodes the same two fields back in the same order.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReportSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Serialiser for {@link CountOrParserErrors} objects.
 */
@CommandSerialiser(
    spec = "count-or-parser-errors",
    valueType = CountOrParserErrors.class
)
public final class CountOrParserErrorsSerialiser
    extends AbstractSerialiser<CountOrParserErrors> {
    private final ErrorReportSerialiser theErrorReportSerialiser;

    /**
     * Constructor.
     *
     * @param errorReportSerialiser serialiser
     */
    public CountOrParserErrorsSerialiser(ErrorReportSerialiser errorReportSerialiser) {
        theErrorReportSerialiser = errorReportSerialiser;
    }

    @Override
    protected CountOrParserErrors readUnchecked(InputStream in)
        throws IOException {
        // The package-private two-argument constructor keeps both the count and the error list
        // exactly as read. For example, a count of 4 with two errors decodes to count 4 and two
        // errors, a combination the public constructors cannot make.
        int count = EncodedDataCodec.readInt32(in);
        List<ErrorReport> errors = readList(in, theErrorReportSerialiser);
        return new CountOrParserErrors(count, errors);
    }

    @Override
    public void write(OutputStream out, CountOrParserErrors response)
        throws IOException {
        // The count comes before the errors in both directions.
        EncodedDataCodec.writeInt32(out, response.getCount());
        writeCollection(out, theErrorReportSerialiser, response.getErrors());
    }
}
