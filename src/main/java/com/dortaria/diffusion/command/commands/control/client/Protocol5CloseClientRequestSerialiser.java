/*
 * Serialises a close-client request: the base class handles the session ID, and these hooks write
 * and read the reason string that goes with it. completeRead receives the session ID the base
 * class has already read and builds the request from it and the reason.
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
 * Implementation of {@link Serialiser} for {@link CloseClientRequest}.
 *
 */
@CommandSerialiser(spec = "protocol5-close-client-request", valueType = CloseClientRequest.class)
@Immutable
public final class Protocol5CloseClientRequestSerialiser
        extends AbstractSessionIdRequestSerialiser<CloseClientRequest> {

    /**
     * Constructor.
     * @param sessionIdSerialiser Used to serialise and write session IDs
     */
    public Protocol5CloseClientRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        // The base class uses this serialiser for the session ID part of the request.
        super(sessionIdSerialiser);
    }

    @Override
    protected void completeWrite(OutputStream out, CloseClientRequest value)
            throws IOException {
        // Only the reason is written here, so completeRead must read exactly one string.
        EncodedDataCodec.writeString(out, value.getReason());
    }

    @Override
    protected CloseClientRequest completeRead(InputStream in, InternalSessionId sessionId)
            throws IOException {
        // The reason is read back in the same single-string form that completeWrite uses.
        String reason = EncodedDataCodec.readString(in);
        return new CloseClientRequest(sessionId, reason);
    }
}
