/*
 * Encodes an error report as its message string followed by its line and column as 32-bit
 * integers.
 */
package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ErrorReport} objects.
 */
@Immutable
@CommandSerialiser(spec = "error-report", valueType = ErrorReport.class)
public final class ErrorReportSerialiser
        extends AbstractSerialiser<ErrorReport> {

    @Override
    public void write(OutputStream out, ErrorReport value) throws IOException {

        EncodedDataCodec.writeString(out, value.getMessage());
        EncodedDataCodec.writeInt32(out, value.getLine());
        EncodedDataCodec.writeInt32(out, value.getColumn());

    }

    @Override
    protected ErrorReport readUnchecked(InputStream in) throws IOException {

        String message = EncodedDataCodec.readString(in);
        int line = EncodedDataCodec.readInt32(in);
        int column = EncodedDataCodec.readInt32(in);

        // Whatever ErrorReport implementation was written, reading always yields an
        // ErrorReportImpl, so a round trip keeps the message, line and column but not the original
        // class.
        return new ErrorReportImpl(message, line, column);

    }
}
