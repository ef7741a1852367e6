/*
 * Encodes the request as one fixed byte, and decodes by consuming one byte and returning the
 * shared FULL instance whatever its value.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link SetTopicDetailsLevelRequest}.
 *
 */
@CommandSerialiser(
    spec = "set-topic-details-level-request",
    valueType = SetTopicDetailsLevelRequest.class)
public final class SetTopicDetailsLevelRequestSerialiser extends AbstractSerialiser<SetTopicDetailsLevelRequest> {

    @Override
    public void write(OutputStream out, SetTopicDetailsLevelRequest request) throws IOException {
        // The request argument is not inspected; every request produces the same single byte.
        EncodedDataCodec.writeByte(out, (byte) 3);
    }

    @Override
    protected SetTopicDetailsLevelRequest readUnchecked(InputStream in) throws IOException {
        // The byte is read only to advance the stream by as much as write produced. Its value is
        // ignored, so any byte yields FULL.
        EncodedDataCodec.readByte(in);
        return SetTopicDetailsLevelRequest.FULL;
    }

}
