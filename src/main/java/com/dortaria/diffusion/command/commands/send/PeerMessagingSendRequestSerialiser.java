/*
 * Serialises a peer messaging send request as the originating session id, then the session
 * properties as a string-to-string map, then the nested messaging send request. Session ids and
 * the inner request are handled by injected serialisers. readUnchecked consumes the fields in
 * exactly the order that write produces them.
 */
package com.dortaria.diffusion.command.commands.send;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link PeerMessagingSendRequest}.
 * <p>
 * Writes the originating session id, then the properties as a map of
 * strings, then the {@link MessagingSendRequest}.
 */
@Immutable
@CommandSerialiser(
    spec = "peer-messaging-send-request",
    valueType = PeerMessagingSendRequest.class)
public final class PeerMessagingSendRequestSerialiser
    extends AbstractSerialiser<PeerMessagingSendRequest> {

    private final SessionIdSerialiser sessionIdSerialiser;
    /**
     * Reused to nest a complete messaging send request after the properties.
     */
    private final MessagingSendRequestSerialiser messagingSendRequestSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser              the serialiser for session ids.
     * @param messagingSendRequestSerialiser a session messaging send serialiser
     */
    public PeerMessagingSendRequestSerialiser(
        final SessionIdSerialiser sessionIdSerialiser,
        final MessagingSendRequestSerialiser messagingSendRequestSerialiser) {
        this.sessionIdSerialiser = sessionIdSerialiser;
        this.messagingSendRequestSerialiser = messagingSendRequestSerialiser;
    }

    @Override
    protected PeerMessagingSendRequest readUnchecked(final InputStream in) throws IOException {
        // Java evaluates constructor arguments left to right, so the three reads happen in stream
        // order: session id, then property map, then inner request.
        return new PeerMessagingSendRequest(
            sessionIdSerialiser.read(in),
            readMap(in, EncodedDataCodec::readString, EncodedDataCodec::readString),
            messagingSendRequestSerialiser.read(in));
    }

    @Override
    public void write(final OutputStream out, final PeerMessagingSendRequest value) throws IOException {
        sessionIdSerialiser.write(out, value.getOrigin());
        // Both keys and values are written as encoded strings, matching the two readString
        // functions passed to readMap.
        writeMap(out, EncodedDataCodec::writeString, EncodedDataCodec::writeString, value.getProperties());
        // The inner request is written last, after the map, so its bytes end this value.
        messagingSendRequestSerialiser.write(out, value.getRequest());
    }
}
