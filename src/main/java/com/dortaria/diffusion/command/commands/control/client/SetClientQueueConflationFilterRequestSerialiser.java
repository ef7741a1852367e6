/*
 * Writes a conflation filter request as the filter string followed by a boolean flag, and reads
 * them back in that order. It holds no state and needs no other serialiser, so a single instance
 * can serve every request.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for SetClientQueueConflationFilterRequest objects.
 */
@CommandSerialiser(
    spec = "set-client-queue-conflation-filter-request",
    valueType = SetClientQueueConflationFilterRequest.class)
public final class SetClientQueueConflationFilterRequestSerialiser
    extends AbstractSerialiser<SetClientQueueConflationFilterRequest> {

    @Override
    protected SetClientQueueConflationFilterRequest readUnchecked(InputStream in) throws IOException {
        // Argument evaluation is left to right, so the filter string is read before the flag,
        // matching write.
        return new SetClientQueueConflationFilterRequest(
            EncodedDataCodec.readString(in), EncodedDataCodec.readBoolean(in));
    }

    @Override
    public void write(OutputStream out, SetClientQueueConflationFilterRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getFilter());
        EncodedDataCodec.writeBoolean(out, value.getConflate());
    }
}
