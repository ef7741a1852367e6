/*
 * Encodes a SessionDescription as: the principal, the role collection, the connection type ordinal
 * as a 32-bit int, the protocol version as one byte, and the session id through the injected
 * session id serialiser. Decoding reads the same fields in the same order. Any implementation of
 * the interface can be written, but reading always builds a SessionDescriptionImpl with its roles
 * in an ImmutableSet.
 */
package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SessionDescription}.
 */
@Immutable
@CommandSerialiser(
    spec = "session-description",
    valueType = SessionDescription.class)
public final class SessionDescriptionSerialiser extends AbstractSerialiser<SessionDescription> {

    private final SessionIdSerialiser sessionIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser An instance of {@link SessionIdSerialiser}.
     */
    public SessionDescriptionSerialiser(SessionIdSerialiser sessionIdSerialiser) {
        super();
        this.sessionIdSerialiser = sessionIdSerialiser;
    }

    @Override
    public void write(OutputStream out, SessionDescription value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPrincipal());
        writeCollection(out, EncodedDataCodec::writeString, value.getAssignedRoles());
        // The ordinal is the constant's position in its declaration. Reordering or inserting
        // constants in InternalConnectionType therefore changes which type a reader decodes from
        // the same int.
        EncodedDataCodec.writeInt32(out, value.getConnectionType().ordinal());
        EncodedDataCodec.writeByte(out, value.getProtocolVersionInternal().asByte());
        sessionIdSerialiser.write(out, value.getSessionId());
    }


    @Override
    protected SessionDescriptionImpl readUnchecked(InputStream in) throws IOException {
        String principal = EncodedDataCodec.readString(in);
        List<String> roles = readList(in, EncodedDataCodec::readString);
        // Uses the decoded int as an index into values(); a value below zero or at least the
        // number of constants throws ArrayIndexOutOfBoundsException.
        InternalConnectionType connectionType = InternalConnectionType.values()[EncodedDataCodec.readInt32(in)];
        ProtocolVersion protocolVersion = ProtocolVersion.fromByte(EncodedDataCodec.readByte(in));
        InternalSessionId sessionId = sessionIdSerialiser.readUnchecked(in);
        // The roles are read as a list and turned into an ImmutableSet, because the description
        // exposes its roles as a Set.
        return new SessionDescriptionImpl(principal, ImmutableSet.from(roles), connectionType, protocolVersion, sessionId);
    }
}
