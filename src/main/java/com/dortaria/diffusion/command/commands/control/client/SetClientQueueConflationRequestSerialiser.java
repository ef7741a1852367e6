/*
 * Handles the conflation flag of a request aimed at one session. The session ID part is left to
 * the base serialiser, which is given the session ID serialiser. This class writes and reads only
 * the single flag byte.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for SetClientQueueConflationRequest objects.
 */
@Immutable
@CommandSerialiser(
    spec = "set-client-queue-conflation-request",
    valueType = SetClientQueueConflationRequest.class)
public final class SetClientQueueConflationRequestSerialiser
    extends AbstractSessionIdRequestSerialiser<SetClientQueueConflationRequest> {

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser SessionId serialiser
     */
    public SetClientQueueConflationRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        super(sessionIdSerialiser);
    }

    @Override
    protected void completeWrite(OutputStream out, SetClientQueueConflationRequest value) throws IOException {
        // True is written as byte 1 and false as byte 0.
        EncodedDataCodec.writeByte(out, (byte) (value.getConflate() ? 1 : 0));
    }

    @Override
    protected SetClientQueueConflationRequest completeRead(
        InputStream in, InternalSessionId sessionId) throws IOException {
        // Only a byte equal to 1 reads as true; any other value, such as 2, reads as false rather
        // than failing the read.
        final boolean conflate = EncodedDataCodec.readByte(in) == 1;
        return new SetClientQueueConflationRequest(sessionId, conflate);
    }
}
