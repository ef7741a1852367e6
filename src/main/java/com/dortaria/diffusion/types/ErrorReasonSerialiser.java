/*
 * Encodes an error reason as a 32-bit reason code followed by its description string;
 * readUnchecked and write must keep this field order in step.
 */
package com.dortaria.diffusion.types;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ErrorReason}.
 */
@Immutable
@CommandSerialiser(spec = "error-reason", valueType = ErrorReason.class)
public final class ErrorReasonSerialiser extends AbstractSerialiser<ErrorReason> {
    @Override
    protected ErrorReason readUnchecked(InputStream in) throws IOException {
        final int reasonCode = EncodedDataCodec.readInt32(in);
        final String description = EncodedDataCodec.readString(in);
        // Each read builds a fresh ErrorReason from the decoded code and description.
        return new ErrorReason(reasonCode, description);
    }

    @Override
    public void write(OutputStream out, ErrorReason reason) throws IOException {
        EncodedDataCodec.writeInt32(out, reason.getReasonCode());
        EncodedDataCodec.writeString(out, reason.getDescription());
    }
}
