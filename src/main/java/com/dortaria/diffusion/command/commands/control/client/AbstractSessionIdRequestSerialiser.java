package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link AbstractSessionIdRequest} objects.
 */
@Immutable
abstract class AbstractSessionIdRequestSerialiser<T extends AbstractSessionIdRequest>
        extends AbstractSerialiser<T> {
    
    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser serialiser for {@link InternalSessionId} objects
     */
    AbstractSessionIdRequestSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    /**
     * The wire layout is the session ID, then whatever completeWrite emits. This is final so that
     * every subclass keeps that order.
     */
    @Override
    public final void write(OutputStream out, T value) throws IOException {
        sessionIdSerialiser.write(out, value.getSessionId());
        completeWrite(out, value);
    }

    @Override
    public final T readUnchecked(InputStream in) throws IOException {
        // This reads in the same order as write. completeRead receives the stream just after the
        // session ID and must consume exactly what completeWrite wrote.
        final InternalSessionId sessionId = sessionIdSerialiser.read(in);
        return completeRead(in, sessionId);
    }

    /**
     * Serialise subclass data.
     * 
     * @param out the output stream
     * @param value the subclass value
     * @throws IOException if an error occurs
     */
    protected abstract void completeWrite(OutputStream out, T value) throws IOException;
    
    /**
     * Deserialise subclass data.
     * 
     * @param in the input stream
     * @param sessionId the session ID
     * @return the subclass value
     * @throws IOException if an error occurs
     */
    protected abstract T completeRead(
            InputStream in, InternalSessionId sessionId) throws IOException;
    
}
