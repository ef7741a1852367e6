/*
 * Encodes a CountOrParserErrors as a one-byte tag followed by just one of its two fields, so the
 * stream carries either a count or an error list, never both. write chooses the tag from
 * hasErrors, and readUnchecked switches on that tag to pick the matching public constructor.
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

import net.jcip.annotations.Immutable;

/**
 * Serialises {@link CountOrParserErrors} objects, writing either the count
 * or the list of parser errors, preceded by a discriminating byte.
 */
@Immutable
@CommandSerialiser(
    spec = "count-or-parser-errors2",
    valueType = CountOrParserErrors.class
)
public final class CountOrParserErrorsSerialiser2
    extends AbstractSerialiser<CountOrParserErrors> {
    private final ErrorReportSerialiser errorReportSerialiser;

    /**
     * Constructor.
     *
     * @param errorReportSerialiser serialiser
     */
    public CountOrParserErrorsSerialiser2(ErrorReportSerialiser errorReportSerialiser) {
        this.errorReportSerialiser = errorReportSerialiser;
    }

    @Override
    protected CountOrParserErrors readUnchecked(InputStream in)
        throws IOException {
        // Only tag 0 means a count; any other byte value, not just 1, is read as an error list.
        switch (EncodedDataCodec.readByte(in)) {
            case 0:
                final int numberSelected = EncodedDataCodec.readInt32(in);
                return new CountOrParserErrors(numberSelected);
            default:
                final List<ErrorReport> errors = readList(in, errorReportSerialiser);
                // The list-only constructor sets the count to 0.
                return new CountOrParserErrors(errors);
        }
    }

    @Override
    public void write(OutputStream out, CountOrParserErrors response)
        throws IOException {
        // For example, count 7 with no errors writes byte 0 then the int 7 and reads back as count
        // 7. Count 3 with two errors writes byte 1 then the two reports, and reads back with count
        // 0 because the count is not sent.
        if (!response.hasErrors()) {
            EncodedDataCodec.writeByte(out, (byte) 0);
            EncodedDataCodec.writeInt32(out, response.getCount());
        } else {
            EncodedDataCodec.writeByte(out, (byte) 1);
            writeCollection(out, errorReportSerialiser, response.getErrors());
        }
    }
}
