/*
 * Encodes a RemoveTopicsRequest as nothing but its selector expression string, and decodes that
 * string into a new request. The class holds no fields.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A serialiser for topic remove requests.
 */
@Immutable
@CommandSerialiser(spec = "remove-topics-request", valueType = RemoveTopicsRequest.class)

public final class RemoveTopicsRequestSerialiser
    extends AbstractSerialiser<RemoveTopicsRequest> {

    @Override
    public void write(final OutputStream out, final RemoveTopicsRequest request) throws IOException {
        // The selector is the only field written, so the encoding is a single string.
        EncodedDataCodec.writeString(out, request.getSelectorExpression());
    }

    @Override
    protected RemoveTopicsRequest readUnchecked(final InputStream in) throws IOException {
        // Reads back that one string and wraps it in a new request.
        return new RemoveTopicsRequest(
            EncodedDataCodec.readString(in)
            );
    }
}
