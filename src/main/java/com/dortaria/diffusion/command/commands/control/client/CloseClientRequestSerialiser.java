/*
 * Serialises a CloseClientRequest as its session ID alone, which the superclass writes and reads;
 * the subclass hooks add nothing to the stream.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link CloseClientRequest} objects.
 */
@Immutable
@CommandSerialiser(
        spec = "protocol12-close-client-request",
        valueType = CloseClientRequest.class)
public final class CloseClientRequestSerialiser
        extends AbstractSessionIdRequestSerialiser<CloseClientRequest> {

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser serialiser for {@link InternalSessionId} objects
     */
    public CloseClientRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        super(sessionIdSerialiser);
    }

    /**
     * The reason string is not written, so the encoded form is just the session ID.
     */
    @Override
    protected void completeWrite(OutputStream out, CloseClientRequest value) {
        // no op
    }

    @Override
    protected CloseClientRequest completeRead(
            InputStream in,
            InternalSessionId sessionId) throws IOException {
        // The one-argument constructor sets the reason to the empty string, so a decoded request
        // carries an empty reason whatever the sender held.
        return new CloseClientRequest(sessionId);
    }
}
