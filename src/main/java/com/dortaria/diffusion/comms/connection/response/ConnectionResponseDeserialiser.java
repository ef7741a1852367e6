/*
 * Parses a connection response from a byte buffer, reading fields in a fixed order: protocol byte,
 * version byte, response code, then for success codes a session id, session token, system ping
 * period and one trailing int. Unexpected protocol, version or code bytes yield UNRECOGNISED, and
 * a token that cannot be fully read yields INSUFFICIENT_DATA. Otherwise a ConnectionResponse is
 * built.
 */
package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.clients.token.impl.SessionTokenByteBufferDeserialiser;
import com.dortaria.diffusion.comms.connection.ProtocolConstants;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Deserialise a {@link ConnectionResponse}
 *
 */
@Immutable
public final class ConnectionResponseDeserialiser extends AbstractByteBufferDeserialiser {
    /**
     * Deserialiser for the session token
     */
    private final ByteBufferDeserialiser tokenDeserialiser = new SessionTokenByteBufferDeserialiser();

    @Override
    public Object doRead(final ByteBuffer source)
    throws DeserialisationException {

        final byte protocol = source.get();

        // The connection protocol identifier byte
        if (protocol != ProtocolConstants.PROTOCOL_BYTE) {
            return ByteBufferDeserialiser.DeserialisationResult.UNRECOGNISED;
        }

        final byte versionByte = source.get();
        final ProtocolVersion version = ProtocolVersion.fromByte(versionByte);

        // Version bytes that ProtocolVersion cannot place are rejected rather than parsed with an
        // unknown layout.
        if (version == ProtocolVersion.UNKNOWN_EARLY_VERSION ||
            version == ProtocolVersion.UNKNOWN_LATER_VERSION) {

            return ByteBufferDeserialiser.DeserialisationResult.UNRECOGNISED;
        }

        final ResponseCode responseCode;

        try {
            // A byte with no mapped code raises IllegalArgumentException, which is reported as
            // UNRECOGNISED.
            responseCode = ResponseCode.fromByte(source.get());
        } catch (IllegalArgumentException e) {
            return ByteBufferDeserialiser.DeserialisationResult.UNRECOGNISED;
        }

        // Any code whose type is not SUCCESS, DOWNGRADE included, carries no session data, so
        // placeholders are used: null id and token, ping period -1, recovery sequence 0, maximum
        // message size -1.
        if (!responseCode.isSuccess()) {
            return new ConnectionResponse(responseCode, null, null, version, -1, 0, -1);
        }

        // The session id occupies two consecutive longs, 16 bytes in all.
        final SessionIdImpl sessionId = new SessionIdImpl(source.getLong(),source.getLong());

        final Object deserialisedSessionToken = tokenDeserialiser.read(source);

        // Only INSUFFICIENT_DATA stops parsing here; any other result is unwrapped as the token
        // when the response is built.
        if (ByteBufferDeserialiser.DeserialisationResult.decode(deserialisedSessionToken) == ByteBufferDeserialiser.DeserialisationResult.INSUFFICIENT_DATA) {
            return ByteBufferDeserialiser.DeserialisationResult.INSUFFICIENT_DATA;
        }

        final long systemPingPeriod = source.getLong();

        // The recovery sequence is only present on reconnection; the maximum
        // message size only on other successful responses
        final int recoverySequence;
        final int maximumMessageSize;
        // Only RECONNECTED takes this branch; RECONNECTED_WITH_MESSAGE_LOSS and OK both read the
        // maximum message size instead.
        if (responseCode == ResponseCode.RECONNECTED) {
            recoverySequence = source.getInt();
            maximumMessageSize = -1;
        } else {
            recoverySequence = 0;
            // For versions below 17 no int is read and the size is -1.
            maximumMessageSize = version.isAtLeast(ProtocolVersion.PROTOCOL_17_VERSION)
                    ? source.getInt()
                    : -1;
        }

        return new ConnectionResponse(
            responseCode,
            sessionId,
            (SessionToken) ByteBufferDeserialiser.DeserialisationResult.deserialisedValue(deserialisedSessionToken),
            version,
            systemPingPeriod,
            recoverySequence,
            maximumMessageSize);
    }
}
