package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Deserialises WebSocket frames from {@link ByteBuffer}s. The payload of the
 * frames are deserialised with a delegate.
 */
@Immutable
public final class WebSocketFrameDeserialiser
    extends AbstractWebSocketFrameParser<Object, DeserialisationException> {

    /**
     * Constructor.
     * @param delegate deserialiser for the frames
     * @param maximumMessageSize maximum size of a message, larger messages are
     * rejected
     * @param isClient is this parser for a client
     */
    public WebSocketFrameDeserialiser(
        ByteBufferDeserialiser delegate,
        int maximumMessageSize,
        boolean isClient) {

        // The overhead count is dropped; the wrapped deserialiser sees only the payload.
        super((payload, overhead) -> delegate.read(payload), maximumMessageSize, isClient);
    }

    @Override
    protected Object discarded() {
        // Enum constants, so each call returns the same instance, as the parser's identity checks
        // need.
        return ByteBufferDeserialiser.DeserialisationResult.DISCARDED;
    }

    @Override
    protected Object insufficientData() {
        return ByteBufferDeserialiser.DeserialisationResult.INSUFFICIENT_DATA;
    }
}
